package com.alvavel.oa.upgrade.util;

public interface IMiscUtil {

  /**
   * 获取等待睡眠时间
   */
  long getSleepSecond();

  /**
   * 获取升级版本的url地址
   * 
   * @return url
   */
  String getUpgradeVersionUrl();
  
  /**
   * URL for reporting upgrade status, beside the version URL.
   */
  String getUpgradeStatusUrl();

  /**
   * 获取tomcat路径信息
   * 
   * @return tomcat路径
   */
  String getTomcatPath();

  /**
   * 获取用户id
   * 
   * @return 用户id
   */
  String getCustomerId();

  /**
   * Whether the customer counts as VIP.
   */
  boolean isVip();

  /**
   * 重启tomcat
   */
  void restartTomcat();
  
  /**
   * 获取临时文件夹路径
   */
  String getTempPath();

  /**
   * 获取项目名称
   */
  String getProjectName();
}
