package com.alvavel.oa.upgrade.util;

import java.io.File;

public interface IBeanshellUtil {

  /**
   * Reads back a variable by name after a script run.
   */
  Object get(String name);
  
  /**
   * 设置变量，变量名和值分别对应name和value
   * @param name 变量名
   * @param value 变量值
   * 
   */
  void set(String name, Object value);
  
  /**
   * Runs the script file with the variables set beforehand.
   */
  void execute(File scriptFile);
}
