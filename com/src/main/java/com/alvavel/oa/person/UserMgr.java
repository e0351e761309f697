/*
 * Manages the lifecycle of system users from servlet requests: creation, edits, password changes,
 * deletion, leaving office and rehiring. Each request path first validates input through UserCheck
 * or PasswordUtil, then saves UserDb. Only after that save succeeds does it update dependent
 * records such as department membership, the account (work number) binding, unit code, UserSetupDb
 * hooks and quick menus. When the SSO Config property isUse is true, add, del(request), modify,
 * modifyPwd and leaveOffice also push the user through SyncUtil.userSync with an operation code
 * and the acting user. The photo upload reuses the FileUpload that UserCheck parsed, so checkAdd
 * or checkModify must run before any file is read.
 */
package com.alvavel.oa.person;

import cn.js.fan.security.PasswordUtil;
import cn.js.fan.security.SecurityUtil;
import cn.js.fan.util.ErrMsgException;
import cn.js.fan.util.ParamUtil;
import cn.js.fan.util.ResKeyException;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import com.alvavel.kit.util.FileInfo;
import com.alvavel.kit.util.FileUpload;
import com.alvavel.oa.account.AccountDb;
import com.alvavel.oa.dept.DeptDb;
import com.alvavel.oa.dept.DeptUserDb;
import com.alvavel.oa.kernel.License;
import com.alvavel.oa.pvg.Privilege;
import com.alvavel.oa.sso.Config;
import com.alvavel.oa.sso.SyncUtil;
import com.alvavel.oa.ui.PortalDb;
import com.alvavel.oa.ui.menu.SlideMenuGroupDb;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UserMgr {
    /**
     * Named after the runtime class; in this class it logs unexpected exceptions from the password
     * paths.
     */
    public Logger logger;
 
    public UserMgr() { logger = Logger.getLogger(this.getClass().getName()); }

    /**
     * Creates a user from the request and returns the result of UserDb.create; when that is false,
     * none of the follow-up records are written.
     */
    public boolean add(ServletContext application,
                       HttpServletRequest request) throws ErrMsgException {
    	// 检查License是否合法
    	License.getInstance().validate(request);
    	
        // An empty account means no work number is bound; a non-empty one must not already exist,
        // and this is checked before form validation or any file write.
        String account = ParamUtil.get(request, "account");
        AccountDb adb = new AccountDb();
        if (!account.equals("")) {
            if (adb.isExist(account))
                throw new ErrMsgException("工号已被使用，请重新输入工号！");
        }
        
        // checkAdd validates the form and fills uc, including the FileUpload read below.
        UserCheck uc = new UserCheck();
        uc.checkAdd(application, request);
        
        UserDb user = new UserDb();
        
        FileUpload fu = uc.getFileUpload();
        // Only a return of 1 from the upload counts as having files, and only the first file is
        // used; the stored photo is relative, public/users/ followed by the file's disk name.
        if (fu.getRet()==1) {
        	Vector v = fu.getFiles();
        	if (v.size()>0) {
				String vpath = "public/users/";
				String filepath = Global.getAppPath() + vpath + "/";
				File file = new File(filepath);
				if (!file.exists())
					file.mkdirs();
				
				// The upload is written to disk before user.create runs.
				fu.setSavePath(filepath);
				fu.writeFile(true);
	
				FileInfo fi = null;
				Iterator ir = v.iterator();
				// 只取一个文件
				if (ir.hasNext()) {
					fi = (FileInfo)ir.next();	        					
					String photo = vpath + fi.getDiskName();
					uc.setPhoto(photo);
				}
        	}
        }
        
        boolean re = user.create(uc);
        if (re) {
        	// 创建默认的个人快捷菜单
        	FavoriteMgr fm = new FavoriteMgr();
        	// The quick menu is built only once the user row exists.
        	fm.initQuickMenu4User(uc.getName());
        	
            // 从前台得到的部门编码,多个编码用逗号分开
            String deptCode = ParamUtil.get(request, "deptCode");
            // Each code in a comma list such as "a,b" gets a DeptUserDb row; the user is reloaded
            // and saved once per department, so the unit of the last code, here b, is the one that
            // stays.
            if (!deptCode.equals("")) {
	            String[] deptCodes = deptCode.split(",");
	            DeptUserDb du = new DeptUserDb();
	            DeptDb dd = new DeptDb();
	            for (String tempCode : deptCodes) {
	                du.create(tempCode, uc.getName(), "");
	                // 将系统用户的单位编码关联起来
	                dd = dd.getDeptDb(tempCode);
	                String unitCode = dd.getUnitOfDept(dd).getCode();
	                user = user.getUserDb(uc.getName());
	                user.setUnitCode(unitCode);
	                user.save();
	            }
	        }
            else {
                // 将系统用户的单位编码关联起来
                Privilege privilege = new Privilege();
                // With no departments given, the new user takes the unit code of the acting user
                // from Privilege.
                String unitCode = privilege.getUserUnitCode(request);
                user = user.getUserDb(uc.getName());
                user.setUnitCode(unitCode);
                user.save();
            }
            
            // The account row takes its unit from the first listed department, so for "a,b" it
            // uses a while the user record keeps b's unit.
            if (!account.equals("")) {
                adb.setName(account);
                adb.setUserName(uc.getName());
                if (!deptCode.equals("")) {
                    DeptDb dd = new DeptDb();
                    // 多个部门时取第一个部门
                    dd = dd.getDeptDb(deptCode.split(",")[0]);
                    String unitCode = dd.getUnitOfDept(dd).getCode();
                    adb.setUnitCode(unitCode);
                }
                else {
                    Privilege pvg = new Privilege();
                    adb.setUnitCode(pvg.getUserUnitCode(request));
                }
                adb.create();
            }
            
    		// 判断是否需同步到其它系统
    		Config ssoCfg = new Config();
    		if (ssoCfg.getBooleanProperty("isUse")) {
    			SyncUtil su = new SyncUtil();
    			// Reloaded so the sync sees the saved unit code; the acting user from the request
    			// is passed as operator.
    			user = user.getUserDb(uc.getName());
    			su.userSync(user, deptCode, "01", new Privilege().getUser(request));
    		}
    		
            // Setup hooks run last, after departments and the account are in place.
            UserSetupDb usd = new UserSetupDb();
            usd = usd.getUserSetupDb(uc.getName());
            usd.onUserCreate(request, fu, uc.getName());
        }
        return re;
    }

    /**
     * Removes the user and every dependent record: the forum profile first and the UserDb row
     * last. The returned value comes only from that final del, so the earlier removals have
     * already run whatever it returns.
     */
    public boolean del(String userName) throws ErrMsgException, ResKeyException {
    	com.alvavel.forum.person.UserDb ud = new com.alvavel.forum.person.UserDb();
    	ud = ud.getUser(userName);
    	ud.del();
    	
        UserSetupDb usd = new UserSetupDb();
        usd = usd.getUserSetupDb(userName);

        // onUserDel runs before usd.del so the hook still has the setup record.
        usd.onUserDel(userName);
        usd.del();

        DeptUserDb du = new DeptUserDb();
        du.delUser(userName);

        // Roles, groups and privileges are cleared on the loaded user before the row itself is
        // deleted.
        UserDb user = new UserDb();
        user = user.getUserDb(userName);
        user.removeAllRole();
        user.removeAllGroup();
        user.removeAllPrivs();
        
        PortalDb pd = new PortalDb();
        pd.deleteOfUser(user.getName());
        
        SlideMenuGroupDb smgd = new SlideMenuGroupDb();
        smgd.deleteOfUser(user.getName());
        
        // 删除账号
        AccountDb adb = new AccountDb();
        adb = adb.getUserAccount(user.getName());
        // getUserAccount gives null when no account is bound, so this check keeps del from being
        // called on nothing.
        if (adb!=null)
        	adb.del();
        
        // 删除快捷菜单
        FavoriteMgr fm = new FavoriteMgr();
        fm.deleteQuickMenu4User(user.getName());    

        return user.del();
    }

    /**
     * The user is loaded before deletion so the sync still has its data after the row is gone; it
     * sends an empty department code and "02", the same code leaveOffice uses.
     */
    public boolean del(HttpServletRequest request) throws ErrMsgException, ResKeyException {
        String userName = ParamUtil.get(request, "userName");
        // 删除前取得用户，以同步到其它系统
        UserDb user = new UserDb();
        user = user.getUserDb(userName);
        boolean re = del(userName);
        if (re) {
    		// 判断是否需同步到其它系统
    		Config ssoCfg = new Config();
    		if (ssoCfg.getBooleanProperty("isUse")) {
                SyncUtil su = new SyncUtil();
                // 此处不取部门信息
                String deptCode = "";
                su.userSync(user, deptCode, "02", new Privilege().getUser(request));          
    		}
        }
        return re;
    }

    /**
     * The new password is checked against the security Config's password.minLen, password.maxLen
     * and password.strenth; any result from PasswordUtil.check other than 1 throws its description
     * as an ErrMsgException.
     */
    public boolean modifyPwd(HttpServletRequest request, String userName,
                             String newPwd) throws ErrMsgException {
        try {
            com.alvavel.oa.security.Config scfg = com.alvavel.oa.security.Config.getInstance();
            int minLen = scfg.getIntProperty("password.minLen");
            int maxLen = scfg.getIntProperty("password.maxLen");
            int strenth = scfg.getIntProperty("password.strenth");

            PasswordUtil pu = new PasswordUtil();
            int ret = pu.check(newPwd, minLen, maxLen, strenth);
            if (ret != 1)
            	throw new ErrMsgException(pu.getResultDesc(request));

            UserDb user = getUserDb(userName);

            // The previous MD5 is captured before it is overwritten so onUserSave can receive it
            // through setOldPwd.
            String oldPwd = user.getPwdMD5();
            user.setPwdMD5(SecurityUtil.MD5(newPwd));
            user.setPwdRaw(newPwd);            
            user.save();
            
            UserSetupDb usd = new UserSetupDb();
            usd = usd.getUserSetupDb(user.getName());
            usd.setOldPwd(oldPwd);
            usd.onUserSave(request, null, user.getName());
            
            // 判断是否需同步到其它系统
    		Config ssoCfg = new Config();
    		if (ssoCfg.getBooleanProperty("isUse")) {
                SyncUtil su = new SyncUtil();
                // 从数据库读取deptCode
                String deptCode = "";
                DeptUserDb dud = new DeptUserDb();
                // Only the first department returned is sent, or an empty code if there is none;
                // users whose isValid is false are not synced.
                Iterator ir = dud.getDeptsOfUser(user.getName()).iterator();
                if (ir.hasNext()) {
                  DeptDb dd = (DeptDb)ir.next();
                  deptCode = dd.getCode();
                }
                if (user.isValid()) {
                    su.userSync(user, deptCode, "10", new Privilege().getUser(request));            	
                }
    		}
    		
            return true;
        } catch (ErrMsgException e) {
        	throw e;
        } catch (Exception e) {
        	logger.error("modifyPwd:" + StrUtil.trace(e));
        	return false;
        }
    }

    /**
     * Applies the edit form to an existing user; the result is that of user.save, and every later
     * step depends on it.
     */
    public boolean modify(ServletContext application,
            HttpServletRequest request) throws ErrMsgException {
    	// 检查License是否合法
    	License.getInstance().validate(request);
    	
        UserCheck uc = new UserCheck();
        uc.checkModify(application, request);
        
        UserDb user = getUserDb(uc.getName());
        String oldPwd = user.getPwdMD5();
        
        // A blank password keeps the stored hash. A non-blank one goes through the same policy
        // check as modifyPwd, but other exceptions are only logged, so the edit still goes on.
        if (!uc.getPwd().equals("")) {
            try {
                com.alvavel.oa.security.Config scfg = com.alvavel.oa.security.Config.getInstance();
                int minLen = scfg.getIntProperty("password.minLen");
                int maxLen = scfg.getIntProperty("password.maxLen");
                int strenth = scfg.getIntProperty("password.strenth");

                PasswordUtil pu = new PasswordUtil();
                int ret = pu.check(uc.getPwd(), minLen, maxLen, strenth);
                if (ret != 1)
                	throw new ErrMsgException(pu.getResultDesc(request));

            	user.setPwdMD5(SecurityUtil.MD5(uc.getPwd()));
            	user.setPwdRaw(uc.getPwd());
            } catch (ErrMsgException e) {
            	throw e;
            } catch (Exception e) {
            	logger.error("modify:" + e.getMessage());
            }
        }
        
        // 保存修改前的状态
        boolean isValidOld = user.isValid();

        user.setRealName(uc.getRealName());
        user.setGender(uc.getGender());
        user.setMarriaged(uc.getMarriaged());
        user.setMobile(uc.getMobile());
        user.setPhone(uc.getPhone());
        user.setState(uc.getState());
        user.setCity(uc.getCity());
        user.setAddress(uc.getAddress());
        user.setPostCode(uc.getPostCode());
        user.setIDCard(uc.getIDCard());
        user.setPicture(uc.getPicture());
        user.setHobbies(uc.getHobbies());
        user.setEmail(uc.getEmail());
        user.setQQ(uc.getQQ());
        user.setProxy(uc.getProxy());
        user.setMSN(uc.getMSN());
        user.setBirthday(uc.getBirthday());
        user.setValid(uc.getValid());
        user.setDiskSpaceAllowed(uc.getDiskSpaceAllowed());
        user.setRankCode(uc.getRankCode());
        user.setPersonNo(uc.getPersonNo());
        user.setType(uc.getType());
        user.setDuty(uc.getDuty());
        user.setParty(uc.getParty());
        user.setResume(uc.getResume());
        
        // Same single-file upload as add, except the previously recorded photo file is deleted
        // first when one exists.
        FileUpload fu = uc.getFileUpload();
        if (fu.getRet()==1) {
        	Vector v = fu.getFiles();
        	if (v.size()>0) {
				// 删除以前的头象
				File f = new File(Global.getAppPath() + user.getPhoto());
				if (!user.getPhoto().equals("")) {
					if (f.exists()) {
						f.delete();
					}						
				}	    				

				String vpath = "public/users/";
				String filepath = Global.getAppPath() + vpath + "/";
				File file = new File(filepath);
				if (!file.exists())
					file.mkdirs();

				fu.setSavePath(filepath);
				fu.writeFile(true);

				FileInfo fi = null;
				Iterator ir = v.iterator();
				// 只取一个文件
				if (ir.hasNext()) {
					fi = (FileInfo) ir.next();
					String photo = vpath + fi.getDiskName();
					user.setPhoto(photo);
				}
        	}
        }

        boolean re = user.save();
        if (re) {
        	// The forum profile's real picture follows the edited picture value.
        	com.alvavel.forum.person.UserDb ud = new com.alvavel.forum.person.UserDb();
        	ud = ud.getUser(uc.getName());
        	ud.setRealPic(uc.getPicture());
        	ud.save();
        	
            String account = ParamUtil.get(request, "account");
            // If the account exists and is bound to another user, this user's current account is
            // unbound (user name set empty) and the given one is rebound here. If it is already
            // this user's, nothing changes. If it does not exist, the current account is unbound
            // and a new one is created.
            if (!account.equals("")) {
                AccountDb adb = new AccountDb();
                adb = adb.getAccountDb(account);
                if (adb.isLoaded()) {
                	if (!adb.getUserName().equals(user.getName())) {
	                	// 解除原来与当前人绑定的工号
	                    AccountDb adbMine = adb.getUserAccount(user.getName());
	                    if (adbMine!=null) {
	                        adbMine.setUserName("");
	                        adbMine.save();
	                    }
	                	
	                	// 将工号与当前人绑定
	                    adb.setUserName(user.getName());
	                    adb.setUnitCode(user.getUnitCode());
                        adb.save();
                	}
                }
                else {
                    // 解除用户原来绑定的账号
                    adb = adb.getUserAccount(user.getName());
                    if (adb!=null) {
                        adb.setUserName("");
                        adb.save();
                    }
                    // 新建账号account并与当前人绑定
                    adb = new AccountDb();
                    adb.setName(account);
                    adb.setUserName(user.getName());
                    adb.setUnitCode(user.getUnitCode());
                    adb.create();
                }
            }

            long msgSpaceAllowed = uc.getMsgSpaceAllowed();
            // -1 from UserCheck means no message-space value was given, so the setup record is
            // left unchanged.
            if (msgSpaceAllowed != -1) {
            	UserSetupDb usd = new UserSetupDb();
            	usd = usd.getUserSetupDb(user.getName());
            	usd.setMsgSpaceAllowed(msgSpaceAllowed);
            	usd.save();
            }

            UserSetupDb usd = new UserSetupDb();
            usd = usd.getUserSetupDb(uc.getName());
            // A reactivation runs the creation hook as add does; any other edit runs the save hook
            // with the pre-edit hash.
            if (!isValidOld && uc.isValid())
            	usd.onUserCreate(request, fu, uc.getName());
            else {
            	usd.setOldPwd(oldPwd);
            	usd.onUserSave(request, fu, uc.getName());
            }
            
            // 从前台得到的部门编码,多个编码用逗号分开 
            String deptCode = ParamUtil.get(request, "deptCode");
            // Unlike add, an empty deptCode leaves memberships and unit untouched; a non-empty one
            // replaces all memberships, and again the last department's unit is kept.
            if (!deptCode.equals("")) {
                DeptUserDb du = new DeptUserDb();
                du.delUser(uc.getName());
                String[] deptCodes = deptCode.split(",");
                DeptDb dd = new DeptDb();
                for (String tempCode : deptCodes) {
                    du.create(tempCode, uc.getName(), "");
                    // 将系统用户的单位编码关联起来
                    dd = dd.getDeptDb(tempCode);
                    String unitCode = dd.getUnitOfDept(dd).getCode();
                    user = user.getUserDb(uc.getName());
                    user.setUnitCode(unitCode);
                    user.save();
                }
            }

            // 判断是否需同步到其它系统
    		Config ssoCfg = new Config();
    		if (ssoCfg.getBooleanProperty("isUse")) {
                SyncUtil su = new SyncUtil();
	            // 从数据库读取deptCode
	            deptCode = "";
	            DeptUserDb dud = new DeptUserDb();
	            // deptCode is re-read from the database rather than the request, so only the first
	            // stored department is sent.
	            Iterator ir = dud.getDeptsOfUser(user.getName()).iterator();
	            if (ir.hasNext()) {
	              DeptDb dd = (DeptDb)ir.next();
	              deptCode = dd.getCode();
	            }
	            // A reactivation syncs with "01", the code add uses; any other edit uses "10", the
	            // code modifyPwd uses.
	            if (!isValidOld && uc.isValid())
	            	su.userSync(user, deptCode, "01", new Privilege().getUser(request));
	            else
	            	su.userSync(user, deptCode, "10", new Privilege().getUser(request));
    		}
        }
        
        return re;
    }

    public UserDb getUserDb(String name) {
        UserDb ud = new UserDb();
        return ud.getUserDb(name);
    }

    /**
     * Credential checking is left entirely to UserDb.Auth.
     */
    public boolean Auth(String name, String pwd) {
        UserDb user = new UserDb();
        return user.Auth(name, pwd);
    }

    /**
     * Marks the user invalid (valid 0) rather than deleting; the account named admin is refused.
     * Roles, groups and privileges are removed and the leave hook runs even when the save returned
     * false.
     */
    public boolean leaveOffice(HttpServletRequest request, String userName, String opUser) throws
            ErrMsgException {
        if (userName.equals("admin"))
            throw new ErrMsgException("管理员不能离职！");
        UserDb user = new UserDb();
        user = user.getUserDb(userName);
        user.setValid(0);
        boolean re = user.save();
        if (re) {
    		// 判断是否需同步到其它系统
    		Config ssoCfg = new Config();
    		if (ssoCfg.getBooleanProperty("isUse")) {
                SyncUtil su = new SyncUtil();
                String deptCode = "";
                // Here the operator is the opUser argument rather than the user taken from the
                // request.
                su.userSync(user, deptCode, "02", opUser);            	
    		}
        }
        user.removeAllRole();
        user.removeAllGroup();
        user.removeAllPrivs();

        UserSetupDb usd = new UserSetupDb(userName);
        usd.onUserLeaveOffice(request, userName);

        return re;
    }

    /**
     * Looks the user up by numeric id and sets valid to 1; the rehire hook runs only after a
     * successful save, and no roles are restored and no sync is sent.
     */
    public boolean reEmploryment(HttpServletRequest request, int userId, String opUser) throws ErrMsgException {
      UserDb user = new UserDb();
      user = user.getUserDb(userId);
      user.setValid(1);
      boolean re = user.save();
      if (re) {
        UserSetupDb usd = new UserSetupDb(user.getName());
        usd.onReEmploryment(request, user.getName());
      }
      return re;
    }

}
