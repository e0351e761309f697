/*
 * Validates and collects the fields of a user-account form for add, modify and delete requests.
 * checkAdd and checkModify call init, then doUpload, which parses the multipart request into the
 * shared FileUpload fu. Each field check then reads from fu, stores the value in a field and
 * passes any problem to the inherited log, and report runs once after all checks. Callers read the
 * collected values through the getters, while the static chkName and chkMobile variants throw
 * ErrMsgException at once instead of logging. Order matters: chkName sets name, which the
 * person-number and leader checks read.
 */
package com.alvavel.oa.person;

import cn.js.fan.base.AbstractForm;
import cn.js.fan.security.SecurityUtil;
import cn.js.fan.util.DateUtil;
import cn.js.fan.util.ErrMsgException;
import cn.js.fan.util.ParamUtil;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import com.cloudwebsoft.framework.util.LogUtil;
import com.alvavel.kit.util.FileUpload;
import com.alvavel.oa.kernel.License;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Instance state belongs to one submission: fu and every value field are overwritten each time the
 * checks run.
 */
public class UserCheck extends AbstractForm {
	Logger logger = Logger.getLogger(this.getClass().getName());

	private String name;
	private String MSN;
	private String pwd;
	private String realName;
	private int gender = 0;
	private int marriaged;
	private String mobile;
	private String phone;
	private String state;
	private String city;
	private String address;
	private String postCode;
	private String IDCard;
	private String rankCode;
	private String picture;
	private String hobbies;
	private String email;
	private String QQ;
	private Date regDate;
	private String proxy;
	private Date birthday;
	private Date entryDate;

	/**
	 * Null until doUpload runs; every chk method except chkName(HttpServletRequest) dereferences
	 * it, so they must follow doUpload.
	 */
	private FileUpload fu;

    public String getName() {
        return name;
    }

	public String chkMSN(HttpServletRequest request) {
		MSN = fu.getFieldValue("MSN");
		if (!SecurityUtil.isValidSqlParam(MSN))
			log("请勿使用' ; 等字符！");
		return MSN;
	}

	/**
	 * Stores the Password field and logs when Password2 differs, so a mismatch is reported through
	 * log rather than thrown.
	 */
	public String chkPwd(HttpServletRequest request) {
		pwd = fu.getFieldValue("Password");
		if (!SecurityUtil.isValidSqlParam(pwd))
			log("请勿使用' ; 等字符！");
		String Password2 = fu.getFieldValue("Password2");
		if (!Password2.equals(pwd))
			log("两次输入的密码不一致!");
		return pwd;
	}

	public String chkRealName(HttpServletRequest request) {
		realName = fu.getFieldValue("RealName");
		if (realName.trim().equals("")) {
			log("真实姓名不能为空！");
		}
		// Only the first forbidden character found, in the order ; ' , ", is logged, because the
		// loop breaks after one message; a double quote appears as \" in the text.
		String[] chars = {";", "'", ",", "\""};
		int chlen = chars.length;
		String c;
		for (int k=0; k<chlen; k++) {
			if (realName.indexOf(chars[k])!=-1) {
				c = chars[k];
				if (chars[k].equals("\""))
					c = "\\\"";
				log("真实姓名中不能含有 " + c);
				break;
			}
		}
		return realName;
	}

	public String chkType(HttpServletRequest request) {
		type = fu.getFieldValue("type");

		return type;
	}

	/**
	 * The uniqueness lookup is skipped when personNo is empty or when License reports isGov, so in
	 * either case any value is accepted.
	 */
	public String chkPersonNoForAdd(HttpServletRequest request) {
		personNo = fu.getFieldValue("personNo");
		if (!personNo.equals("") && !License.getInstance().isGov())
			if (UserDb.isPersonNoExist(personNo))
				log("用户编号已存在！");
		return personNo;
	}

	/**
	 * Unlike the add check, this leaves the user named by name out of the duplicate search, so
	 * chkName must already have run in the same request.
	 */
	public String chkPersonNoForModify(HttpServletRequest request) {
		personNo = fu.getFieldValue("personNo");
		if (!personNo.equals("") && !License.getInstance().isGov())
			if (UserDb.isPersonNoExistExceptUser(name, personNo))
				log("用户编号重复！");
		return personNo;
	}

	public int chkGender(HttpServletRequest request) {
		// A missing or non-numeric gender falls back to 0 through StrUtil.toInt.
		gender = StrUtil.toInt(fu.getFieldValue("gender"), 0);
		return gender;
	}

	public int chkMarriaged(HttpServletRequest request) {
		marriaged = StrUtil.toInt(fu.getFieldValue("Marriage"), 0);
		return marriaged;
	}

	public String chkMobile(HttpServletRequest request) {
		mobile = fu.getFieldValue("mobile");
		return mobile;
	}

	public String chkPhone(HttpServletRequest request) {
		phone = fu.getFieldValue("Phone");
		if (!SecurityUtil.isValidSqlParam(phone))
			log("请勿使用' ; 等字符！");
		return phone;
	}

	public String chkState(HttpServletRequest request) {
		state = fu.getFieldValue("State");
		if (!SecurityUtil.isValidSqlParam(state))
			log("请勿使用' ; 等字符！");
		return state;
	}

	public String chkCity(HttpServletRequest request) {
		city = fu.getFieldValue("City");
		if (!SecurityUtil.isValidSqlParam(city))
			log("请勿使用' ; 等字符！");
		return city;
	}

	public String chkRankCode(HttpServletRequest request) {
		rankCode = fu.getFieldValue("rankCode");
		return rankCode;
	}

	public String chkAddress(HttpServletRequest request) {
		address = fu.getFieldValue("Address");
		if (!SecurityUtil.isValidSqlParam(address))
			log("请勿使用' ; 等字符！");
		return address;
	}

	public String chkPostCode(HttpServletRequest request) {
		postCode = fu.getFieldValue("postCode");
		return postCode;
	}

	public String chkIDCard(HttpServletRequest request) {
		IDCard = fu.getFieldValue("IDCard");
		if (!SecurityUtil.isValidSqlParam(IDCard))
			log("请勿使用' ; 等字符！");
		return IDCard;
	}

	public String chkPicture(HttpServletRequest request) {
		picture = fu.getFieldValue("RealPic");
		if (!SecurityUtil.isValidSqlParam(picture))
			log("请勿使用' ; 等字符！");
		return picture;
	}

	public String chkHobbies(HttpServletRequest request) {
		// Resets hobbies so a repeated call does not append to an earlier value, then joins the
		// checked values with "|"; for example, read and swim give "read|swim", and no values give
		// "".
		hobbies = "";
		String[] HobbiesAry = fu.getFieldValues("Hobbies");
		if (HobbiesAry != null) {
			for (int i = 0; i < HobbiesAry.length; i++) {
				if (hobbies.equals(""))
					hobbies += HobbiesAry[i];
				else
					hobbies += "|" + HobbiesAry[i];
			}
		}
		if (!SecurityUtil.isValidSqlParam(hobbies))
			log("请勿使用' ; 等字符！");
		return hobbies;
	}

	public String chkEmail(HttpServletRequest request) {
		email = fu.getFieldValue("Email");
		return email;
	}

	public String chkDuty(HttpServletRequest request) {
		duty = fu.getFieldValue("duty");
		return duty;
	}

	public String chkParty(HttpServletRequest request) {
		party = fu.getFieldValue("party");
		return party;
	}

	public String chkResume(HttpServletRequest request) {
		resume = fu.getFieldValue("resume");
		return resume;
	}



	public String chkQQ(HttpServletRequest request) {
		QQ = fu.getFieldValue("QQ");
		return QQ;
	}

	public String chkProxy(HttpServletRequest request) {
		proxy = fu.getFieldValue("proxy");
		if (!SecurityUtil.isValidSqlParam(proxy))
			log("请勿使用' ; 等字符！");
		return proxy;
	}

	public Date chkBirthday(HttpServletRequest request) {
		birthday = DateUtil.parse(fu.getFieldValue("birthday"), "yyyy-MM-dd");
		return birthday;
	}

	/**
	 * Static variant that throws on the first problem it finds: an empty name, a forbidden
	 * character, or an existing account according to UserDb.isExist.
	 */
	public static boolean chkName(String name) throws ErrMsgException {
		if (name==null || name.equals(""))
			throw new ErrMsgException("用户名不能为空");
		String[] chars = {";", "'", ",", "\""};
		int chlen = chars.length;
		String c;
		for (int k=0; k<chlen; k++) {
			if (name.indexOf(chars[k])!=-1) {
				c = chars[k];
				if (chars[k].equals("\""))
					c = "\\\"";
				throw new ErrMsgException("名称中不能含有 " + c);
			}
		}
		UserDb user = new UserDb();
		if (user.isExist(name))
			throw new ErrMsgException("该用户名已被使用");
		return true;
	}
	
	/**
	 * Null or blank input passes with no checks. Otherwise the trimmed value must start with 1 and
	 * parse as a long, so "13800138000" passes while "1380-138" or a value beyond the long range
	 * fails. A value that passes is then looked up with UserDb.isExist.
	 */
	public static boolean chkMobile(String mobile) throws ErrMsgException {
		if (mobile!=null && !mobile.trim().equals("")) {
			if (!mobile.trim().startsWith("1"))
				throw new ErrMsgException("手机号码错误！");
			try {
				Long.parseLong(mobile.trim());
			}
			catch (NumberFormatException e) {
				throw new ErrMsgException("手机号码错误！");
			}
			UserDb user = new UserDb();
			if (user.isExist(mobile))
				throw new ErrMsgException("手机号码已被使用！");
		}
		return true;
	}	
	
	public boolean chkNameAjax(HttpServletRequest request)
			throws ErrMsgException {
		// Lowercases the name before calling the static chkName, so its existence check sees the
		// lowercase form.
		String name = ParamUtil.get(request, "name").toLowerCase();
		if (name.equals("")) {
			throw new ErrMsgException("名称必须填写！");
		}
		chkName(name);
		return true;
	}
	
	public String chkName(HttpServletRequest request) {
		// Falls back to the plain request parameter when fu is null, which lets checkDel call this
		// without a prior upload.
		name = fu == null ? ParamUtil.get(request, "name") : fu.getFieldValue("name");
		if (name.equals(""))
			log("名称必须填写！");
		String[] chars = {";", "'", ",", "\""};
		int chlen = chars.length;
		String c;
		for (int k=0; k<chlen; k++) {
			if (name.indexOf(chars[k])!=-1) {
				c = chars[k];
				if (chars[k].equals("\""))
					c = "\\\"";
				log("名称中不能含有 " + c);
				break;
			}
		}
		return name;
	}
	
	public long chkDiskSpaceAllowed(HttpServletRequest request) {
		// Missing or non-numeric input gives 0 for disk space, while chkMsgSpaceAllowed below
		// defaults to -1.
		diskSpaceAllowed = StrUtil.toLong(fu.getFieldValue("diskSpaceAllowed"), 0L);
		return diskSpaceAllowed;
	}
	
	public long chkMsgSpaceAllowed(HttpServletRequest request) {
		msgSpaceAllowed = StrUtil.toLong(fu.getFieldValue("msgSpaceAllowed"), -1L);
		return msgSpaceAllowed;
	}
	
	public Date chkEntryDate(HttpServletRequest request) {
		entryDate = DateUtil.parse(fu.getFieldValue("entryDate"), "yyyy-MM-dd");
		return entryDate;
	}	
	
	/**
	 * Replaces fu with a fresh FileUpload that accepts only jpg, gif, bmp and png files of at most
	 * Global.FileSize. Any return code other than 1 becomes an ErrMsgException carrying fu's
	 * message, and an IOException is logged and rethrown the same way.
	 */
	public boolean doUpload(ServletContext application, HttpServletRequest request) throws ErrMsgException {
		String[] extnames = {"jpg", "gif", "bmp", "png"};
		fu = new FileUpload();
		fu.setValidExtname(extnames);
		fu.setMaxFileSize(Global.FileSize);
		int ret = 0;
		try {
			ret = fu.doUpload(application, request);
			if (ret != 1) {
				throw new ErrMsgException(fu.getErrMessage());
			}
		} catch (IOException e) {
			LogUtil.getLog(getClass()).error("doUpload:" + e.getMessage());
			throw new ErrMsgException(e.getMessage());
		}
		return true;
	}

	/**
	 * init must come before the checks, and doUpload before any read from fu. Besides the chk
	 * calls, an existing name is logged here, and report runs after all of them.
	 */
	public boolean checkAdd(ServletContext application,
			HttpServletRequest request) throws ErrMsgException {
		init();
		doUpload(application, request);
		chkName(request);
		UserDb user = new UserDb();
		if (user.isExist(name))
			log("该用户名已被注册");
		chkPwd(request);
		chkRealName(request);
		chkGender(request);
		chkMarriaged(request);
		chkMobile(request);
		chkPhone(request);
		chkState(request);
		chkCity(request);
		chkAddress(request);
		chkPostCode(request);
		chkIDCard(request);
		chkPicture(request);
		chkHobbies(request);
		chkEmail(request);
		chkQQ(request);
		chkProxy(request);
		chkMSN(request);
		chkBirthday(request);
		chkRankCode(request);
		chkPersonNoForAdd(request);
		chkType(request);
		chkDuty(request);
		chkParty(request);
		chkResume(request);
		chkPass(request);
		chkEntryDate(request);
		report();
		return true;
	}
	
	/**
	 * Defaults to 1, and chkValid also falls back to 1 when isValid is missing.
	 */
	private int valid = 1;

	public int chkValid(HttpServletRequest request) {
		try {
			valid = StrUtil.toInt(fu.getFieldValue("isValid"), 1);
		}
		catch (Exception e) {
			log(e.getMessage());
		}
		return valid;
	}
	
	/**
	 * Defaults to 0, and chkPass falls back to 0 when isPass is missing.
	 */
	private int pass = 0;
	
	public int chkPass(HttpServletRequest request) {
		try {
			pass = StrUtil.toInt(fu.getFieldValue("isPass"), 0);
		}
		catch (Exception e) {
			log(e.getMessage());
		}
		return pass;
	}	

	/**
	 * Compared with checkAdd, this also reads disk and message space, the valid flag and the
	 * leader list. It skips the name existence check and uses the modify variant of the
	 * person-number check.
	 */
	public boolean checkModify(ServletContext application,
			HttpServletRequest request) throws ErrMsgException {
		init();
		doUpload(application, request);
		chkName(request);
		chkPwd(request);
		chkRealName(request);
		chkGender(request);
		chkMarriaged(request);
		chkMobile(request);
		chkPhone(request);
		chkState(request);
		chkCity(request);
		chkAddress(request);
		chkPostCode(request);
		chkIDCard(request);
		chkPicture(request);
		chkHobbies(request);
		chkEmail(request);
		chkQQ(request);
		chkProxy(request);
		chkMSN(request);
		chkBirthday(request);
		chkDiskSpaceAllowed(request);
		chkValid(request);
		chkPass(request);
		chkRankCode(request);
		chkPersonNoForModify(request);

		chkType(request);
		chkDuty(request);
		chkParty(request);
		chkResume(request);
		chkMsgSpaceAllowed(request);
		chkEntryDate(request);

		chkMyLeader(request);
			report();

		return true;
	}

	public String chkMyLeader(HttpServletRequest request) {
		// leaderCode is a comma-separated list, and wrapping both it and name in commas matches
		// whole entries only; for example, name zhang is found in ",admin,zhang," but zha is not.
		String myleaders = fu.getFieldValue("leaderCode");
		// a user may not be listed among his own leaders
		if (("," + myleaders + ",").indexOf("," + name + ",") != -1) {
			log("修改失败，领导不能是用户自己!");
		}
		return myleaders;
	}

	/**
	 * Checks only the name for deletion, read from the plain request because no upload is parsed
	 * here.
	 */
	public boolean checkDel(HttpServletRequest request) throws ErrMsgException {
		init();
		chkName(request);
		report();
		return true;
	}

	public String getPwd() {
		return pwd;
	}


	public String getRealName() {
		return realName;
	}

	public int getGender() {
		return gender;
	}

	public int getMarriaged() {
		return marriaged;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPhone() {
		return phone;
	}

	public String getState() {
		return state;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public String getPostCode() {
		return postCode;
	}

	public String getPicture() {
		return picture;
	}

	public String getHobbies() {
		return hobbies;
	}

	public String getEmail() {
		return email;
	}

	public Date getRegDate() {
		return regDate;
	}

	public Date getBirthday() {
		return birthday;
	}

	public String getMSN() {
		return MSN;
	}

	public String getQQ() {
		return QQ;
	}

	public String getIDCard() {
		return IDCard;
	}

	public String getProxy() {
		return proxy;
	}

	public void setValid(int valid) {
		this.valid = valid;
	}

	public void setDiskSpaceAllowed(long diskSpaceAllowed) {
		this.diskSpaceAllowed = diskSpaceAllowed;
	}

	public void setRankCode(String rankCode) {
		this.rankCode = rankCode;
	}

	public int getValid() {
		return valid;
	}

	/**
	 * True only when valid is exactly 1; 0 or any other number counts as invalid.
	 */
	public boolean isValid() {
		return valid == 1;
	}

	public long getDiskSpaceAllowed() {
		return diskSpaceAllowed;
	}

	public String getRankCode() {
		return rankCode;
	}
	
	private long diskSpaceAllowed;
	private String personNo;

	private String type;
	
	private String duty;

	private String party;

	private String resume;

	private long msgSpaceAllowed;

	public String getPersonNo() {
		return personNo;
	}

	public void setPersonNo(String personNo) {
		this.personNo = personNo;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setDuty(String duty) {
		this.duty = duty;
	}

	public String getDuty() {
		return duty;
	}

	
	public void setResume(String resume) {
		this.resume = resume;
	}

	
	public String getResume() {
		return resume;
	}

	public void setParty(String party) {
		this.party = party;
	}

	public String getParty() {
		return party;
	}
	
	public FileUpload getFileUpload() {
		return fu;
	}
	
	/**
	 * Separate from picture, which comes from the RealPic field; photo starts empty and changes
	 * only through setPhoto.
	 */
	private String photo = "";

	public String getPhoto() {
		return photo;
	}
	
	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public long getMsgSpaceAllowed() {
		return msgSpaceAllowed;
	}
	
	/**
	 * Returns the value chkPass read from isPass, or whatever setIsPass last stored.
	 */
	public int getIsPass() {
		return pass;
	}

	public void setIsPass(int pass) {
		this.pass = pass;
	}
	
	public Date getEntryDate() {
		return entryDate;
	}
	
	public void setEntryDate(Date entryDate) {
		this.entryDate = entryDate;
	}

}
