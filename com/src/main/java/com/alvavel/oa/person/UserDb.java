/*
 * Maps a users row to its fields. COLUMNS and fields() list the same 30 columns in the same order;
 * create inserts them plus three extra columns, save updates them by id, and load selects them by
 * name or id. Lookups return a new instance that sets loaded when a row is found. save needs the
 * id of a loaded instance, while del and the role, group and privilege removals use name. Auth
 * checks a password by comparing its MD5 with the stored pwd.
 */
package com.alvavel.oa.person;

import cn.js.fan.db.Conn;
import cn.js.fan.security.SecurityUtil;
import cn.js.fan.web.Global;

import com.cloudwebsoft.framework.db.JdbcTemplate;
import com.alvavel.oa.pvg.RoleDb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * An OA user, kept in users; his roles in user_of_role, his groups in user_of_group and his own
 * privileges in user_priv. The password is kept as its MD5.
 */
public class UserDb {
    /**
     * Static because the static methods isPersonNoExistExceptUser and update use it.
     */
    static Logger logger = Logger.getLogger(UserDb.class.getName());

    private int id;
    private String name;
    private String pwdMD5;
    private String pwdRaw;
    private String realName;
    private int gender;
    private int marriaged;
    private String mobile;
    private String phone;
    private String state;
    private String city;
    private String address;
    private String postCode;
    private String IDCard;
    private String picture;
    private String hobbies;
    private String email;
    private String QQ;
    private String proxy;
    private String MSN;
    private Date birthday;
    /**
     * 1 is the only value isValid accepts; it is the default, so a new instance counts as valid.
     */
    private int valid = 1;
    private long diskSpaceAllowed;
    private String rankCode;
    private String personNo;
    private String type;
    private String duty;
    private String party;
    private String resume;
    private String photo = "";
    private String unitCode;
    private boolean loaded = false;

    /**
     * Position i here receives fields()[i] in create and save. Three columns have names that
     * differ from their fields: pwd holds pwdMD5, isValid holds valid, and userType holds type. A
     * new column must be added here, in fields() and in load.
     */
    private static final String COLUMNS = "name,pwd,pwdRaw,realName,gender,marriaged,mobile,phone,state,city,address,postCode,IDCard,picture," +
            "hobbies,email,QQ,proxy,MSN,birthday,isValid,diskSpaceAllowed,rankCode,personNo,userType,duty,party,resume,photo,unitCode";

    private Object[] fields() {
        // Primitive fields are boxed so they fit in the parameter array.
        return new Object[] {name, pwdMD5, pwdRaw, realName, new Integer(gender), new Integer(marriaged), mobile, phone, state, city,
                address, postCode, IDCard, picture, hobbies, email, QQ, proxy, MSN, birthday, new Integer(valid),
                new Long(diskSpaceAllowed), rankCode, personNo, type, duty, party, resume, photo, unitCode};
    }

    public boolean create(UserCheck uc) {
        // The values from uc are stored as given, without checks. unitCode is not taken from uc,
        // so the insert writes whatever unitCode this instance already holds.
        name = uc.getName();
        // Hashed with the same SecurityUtil.MD5 call that Auth uses; the two must match or no
        // password will be accepted.
        pwdMD5 = SecurityUtil.MD5(uc.getPwd());
        pwdRaw = uc.getPwd();
        realName = uc.getRealName();
        gender = uc.getGender();
        marriaged = uc.getMarriaged();
        mobile = uc.getMobile();
        phone = uc.getPhone();
        state = uc.getState();
        city = uc.getCity();
        address = uc.getAddress();
        postCode = uc.getPostCode();
        IDCard = uc.getIDCard();
        picture = uc.getPicture();
        hobbies = uc.getHobbies();
        email = uc.getEmail();
        QQ = uc.getQQ();
        proxy = uc.getProxy();
        MSN = uc.getMSN();
        birthday = uc.getBirthday();
        valid = uc.getValid();
        diskSpaceAllowed = uc.getDiskSpaceAllowed();
        rankCode = uc.getRankCode();
        personNo = uc.getPersonNo();
        type = uc.getType();
        duty = uc.getDuty();
        party = uc.getParty();
        resume = uc.getResume();
        photo = uc.getPhoto();
        Object[] f = fields();
        // 30 fields plus regDate, isPass and entryDate make 33 parameters, matching the three
        // columns appended to the insert.
        Object[] params = new Object[f.length + 3];
        System.arraycopy(f, 0, params, 0, f.length);
        params[f.length] = new Date();
        params[f.length + 1] = new Integer(uc.getIsPass());
        params[f.length + 2] = uc.getEntryDate();
        // One "?" per parameter: 33 markers separated by commas.
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < params.length; i++)
            marks.append(",?");
        String sql = "insert into users (" + COLUMNS + ",regDate,isPass,entryDate) values (" + marks + ")";
        // update returns -1 on an SQL error, so both a failed insert and an unexpected row count
        // give false.
        return update(sql, params) == 1;
    }

    public boolean save() {
        Object[] f = fields();
        Object[] params = new Object[f.length + 1];
        System.arraycopy(f, 0, params, 0, f.length);
        params[f.length] = new Integer(id);
        // replace turns "name,pwd,...,unitCode" into "name=?,pwd=?,...,unitCode", and the appended
        // "=?" completes the last column; for example "a,b,c" becomes "a=?,b=?,c=?". The id is the
        // final parameter, for the where clause. Every column is written, so an instance not
        // loaded first would overwrite the row with its defaults, and a new instance's id of 0
        // matches no row and gives false.
        return update("update users set " + COLUMNS.replace(",", "=?,") + "=? where id=?", params) == 1;
    }

    public boolean del() {
        // Deletes by name, not by id.
        return update("delete from users where name=?", new Object[] {name}) == 1;
    }

    public UserDb getUserDb(String name) {
        return load("name", name);
    }

    public UserDb getUserDb(int id) {
        return load("id", new Integer(id));
    }

    /**
     * Whether name and password are right for a valid user.
     */
    public boolean Auth(String name, String pwd) {
        // False when no such user exists, when the user's isValid is not 1, or when the MD5 of pwd
        // differs from the stored value.
        UserDb ud = getUserDb(name);
        return ud.isLoaded() && ud.isValid() && ud.getPwdMD5().equals(SecurityUtil.MD5(pwd));
    }

    public boolean isExist(String name) {
        return getUserDb(name).isLoaded();
    }

    public static boolean isPersonNoExist(String personNo) {
        // Passes "" as the name to skip, so every user whose name is not empty is counted.
        return isPersonNoExistExceptUser("", personNo);
    }

    public static boolean isPersonNoExistExceptUser(String name, String personNo) {
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            // name<> leaves the user's own row out, so an edit can check that no other user
            // already has the number. An SQL error gives false, the same as "not taken".
            PreparedStatement ps = conn.prepareStatement("select name from users where personNo=? and name<>?");
            ps.setString(1, personNo);
            ps.setString(2, name);
            // True when at least one row matches.
            return conn.executePreQuery().next();
        } catch (SQLException e) {
            logger.error("isPersonNoExistExceptUser:" + e.getMessage());
            return false;
        } finally {
            conn.close();
        }
    }

    public RoleDb[] getRoles() {
        Vector v = new Vector();
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            // name must already be set, for example on a loaded instance; each row gives a RoleDb,
            // in the order the database returns them.
            PreparedStatement ps = conn.prepareStatement("select roleCode from user_of_role where userName=?");
            ps.setString(1, name);
            ResultSet rs = conn.executePreQuery();
            while (rs.next())
                v.addElement(new RoleDb().getRoleDb(rs.getString(1)));
        } catch (SQLException e) {
            logger.error("getRoles:" + e.getMessage());
        } finally {
            conn.close();
        }
        // An empty array when the user has no roles, or when the query fails.
        return (RoleDb[]) v.toArray(new RoleDb[v.size()]);
    }

    public boolean removeAllRole() {
        // >= 0, so removing no rows still counts as success; only an SQL error, reported as -1,
        // gives false.
        return update("delete from user_of_role where userName=?", new Object[] {name}) >= 0;
    }

    public boolean removeAllGroup() {
        return update("delete from user_of_group where userName=?", new Object[] {name}) >= 0;
    }

    public boolean removeAllPrivs() {
        return update("delete from user_priv where userName=?", new Object[] {name}) >= 0;
    }

    private UserDb load(String column, Object value) {
        UserDb ud = new UserDb();
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            // column is spliced into the SQL text; the callers here pass "name" or "id", and
            // setObject binds the String or Integer value.
            PreparedStatement ps = conn.prepareStatement("select id," + COLUMNS + " from users where " + column + "=?");
            ps.setObject(1, value);
            ResultSet rs = conn.executePreQuery();
            if (rs.next()) {
                // Values are read by column label, so the order in COLUMNS does not matter here,
                // but every label must match a name in COLUMNS.
                ud.id = rs.getInt("id");
                ud.name = rs.getString("name");
                ud.pwdMD5 = rs.getString("pwd");
                ud.pwdRaw = rs.getString("pwdRaw");
                ud.realName = rs.getString("realName");
                ud.gender = rs.getInt("gender");
                ud.marriaged = rs.getInt("marriaged");
                ud.mobile = rs.getString("mobile");
                ud.phone = rs.getString("phone");
                ud.state = rs.getString("state");
                ud.city = rs.getString("city");
                ud.address = rs.getString("address");
                ud.postCode = rs.getString("postCode");
                ud.IDCard = rs.getString("IDCard");
                ud.picture = rs.getString("picture");
                ud.hobbies = rs.getString("hobbies");
                ud.email = rs.getString("email");
                ud.QQ = rs.getString("QQ");
                ud.proxy = rs.getString("proxy");
                ud.MSN = rs.getString("MSN");
                // getDate keeps only the day, so any time of day in the column is dropped.
                ud.birthday = rs.getDate("birthday");
                ud.valid = rs.getInt("isValid");
                ud.diskSpaceAllowed = rs.getLong("diskSpaceAllowed");
                ud.rankCode = rs.getString("rankCode");
                ud.personNo = rs.getString("personNo");
                ud.type = rs.getString("userType");
                ud.duty = rs.getString("duty");
                ud.party = rs.getString("party");
                ud.resume = rs.getString("resume");
                ud.photo = rs.getString("photo");
                ud.unitCode = rs.getString("unitCode");
                ud.loaded = true;
            }
        } catch (SQLException e) {
            // An SQL error leaves the returned instance unloaded, the same as a user that was not
            // found.
            logger.error("load:" + e.getMessage());
        } finally {
            conn.close();
        }
        return ud;
    }

    private static int update(String sql, Object[] params) {
        try {
            // Returns the affected row count, or -1 after an SQL error, so callers can choose
            // between == 1 and >= 0.
            return new JdbcTemplate().executeUpdate(sql, params);
        } catch (SQLException e) {
            logger.error("update:" + e.getMessage());
            return -1;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getName() {
        return name;
    }

    public String getPwdMD5() {
        return pwdMD5;
    }

    public void setPwdMD5(String pwdMD5) {
        this.pwdMD5 = pwdMD5;
    }

    public void setPwdRaw(String pwdRaw) {
        this.pwdRaw = pwdRaw;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setMarriaged(int marriaged) {
        this.marriaged = marriaged;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setIDCard(String IDCard) {
        this.IDCard = IDCard;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setHobbies(String hobbies) {
        this.hobbies = hobbies;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getQQ() {
        return QQ;
    }

    public void setQQ(String QQ) {
        this.QQ = QQ;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setMSN(String MSN) {
        this.MSN = MSN;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public boolean isValid() {
        // Only 1 counts as valid; 0 or any other value does not.
        return valid == 1;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public long getDiskSpaceAllowed() {
        return diskSpaceAllowed;
    }

    public void setDiskSpaceAllowed(long diskSpaceAllowed) {
        this.diskSpaceAllowed = diskSpaceAllowed;
    }

    public void setRankCode(String rankCode) {
        this.rankCode = rankCode;
    }

    public void setPersonNo(String personNo) {
        this.personNo = personNo;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public void setParty(String party) {
        this.party = party;
    }

    public void setResume(String resume) {
        this.resume = resume;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }
}
