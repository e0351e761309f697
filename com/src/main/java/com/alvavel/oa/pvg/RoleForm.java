/*
 * Reads and checks role fields from request parameters. Each chk method stores its parameter in a
 * field and passes any problem message to log. checkAdd, checkUpdate and checkDel each call init,
 * then their chk methods, then report, so every field is read before report runs. The getters are
 * meant to be read after one of these check methods has filled the fields.
 */
package com.alvavel.oa.pvg;

import cn.js.fan.base.AbstractForm;
import cn.js.fan.security.SecurityUtil;
import cn.js.fan.util.ErrMsgException;
import cn.js.fan.util.ParamUtil;

import com.alvavel.oa.kernel.License;

import javax.servlet.http.HttpServletRequest;

public class RoleForm extends AbstractForm {
    String code = "";
    String desc = "";
    int orders = 0;
    /**
     * RoleDb.DISK_QUOTA_NOT_SET is also the default that chkDiskQuota passes to ParamUtil.getLong,
     * and chkMsgSpaceQuota does the same for the field below.
     */
    long diskQuota = RoleDb.DISK_QUOTA_NOT_SET;
    private long msgSpaceQuota = RoleDb.DISK_QUOTA_NOT_SET;
    private boolean system = false;

    /**
     * Starts true, but every check method overwrites it through chkIsDeptManager.
     */
    private boolean isDeptManager = true;

    /**
     * unitCode用于分公司授权
     */
    private String unitCode;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public int getOrders() {
        return orders;
    }

    public long getDiskQuota() {
        return diskQuota;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public long getMsgSpaceQuota() {
        return msgSpaceQuota;
    }

    public RoleForm() {

    }

    /**
     * An empty code can be logged twice, once for being empty and again if it fails
     * isValidSqlParam. The field keeps the value either way.
     */
    public String chkCode(HttpServletRequest request) {
        code = ParamUtil.get(request,  "code");
        if (code.equals(""))
            log("编码必须填写！");
        if (!SecurityUtil.isValidSqlParam(code))
            log("请勿使用' ; 等字符！");
        return code;
    }

    public boolean chkSystem(HttpServletRequest request) {
        String s = ParamUtil.get(request, "isSystem");
        // Only the exact string "1" gives true; any other value gives false.
        system = s.equals("1");
        return system;
    }

    public boolean chkIsDeptManager(HttpServletRequest request) {
        String s = ParamUtil.get(request, "isDeptManager");
        isDeptManager = s.equals("1");
        return isDeptManager;
    }

    /**
     * A failed parse goes only to logger.info, not to log, so it does not add a form error. orders
     * then keeps its previous value, which is 0 on a new form.
     */
    public int chkOrders(HttpServletRequest request) {
        try {
            orders = ParamUtil.getInt(request, "orders");
        } catch (ErrMsgException e) {
            logger.info("chkOrders:" + e.getMessage());
        }
        return orders;
    }

    public String chkDesc(HttpServletRequest request) {
        desc = ParamUtil.get(request,  "desc");
        if (desc.equals(""))
            log("描述必须填写！");
        return desc;
    }

    public String chkUnitCode(HttpServletRequest request) {
        unitCode = ParamUtil.get(request,  "unitCode");
        // An empty unit returns early, so the license check below is skipped.
        if (unitCode.equals("")) {
            log("请选择单位！");
            return unitCode;
        }
        // Without the group or platform license, any unit other than "root" is logged and
        // replaced. For example, "branch1" becomes "root".
        if (!License.getInstance().isGroup() && !License.getInstance().isPlatform()) {
            if (!unitCode.equals("root")) {
                log("集团版或平台版才能创建子单位角色！");
                unitCode = "root";
            }
        }
        return unitCode;
    }

    public long chkDiskQuota(HttpServletRequest request) {
        diskQuota = ParamUtil.getLong(request, "diskQuota", RoleDb.DISK_QUOTA_NOT_SET);
        return diskQuota;
    }

    public long chkMsgSpaceQuota(HttpServletRequest request) {
        msgSpaceQuota = ParamUtil.getLong(request, "msgSpaceQuota", RoleDb.DISK_QUOTA_NOT_SET);
        return msgSpaceQuota;
    }

    /**
     * Only the add path checks unitCode. chkUnitCode runs after the quota checks, but the order
     * does not matter because each chk method sets only its own field.
     */
    public boolean checkAdd(HttpServletRequest request) throws ErrMsgException {
        init();
        chkCode(request);
        chkDesc(request);
        chkOrders(request);
        chkDiskQuota(request);
        chkMsgSpaceQuota(request);
        chkUnitCode(request);
        chkSystem(request);
        chkIsDeptManager(request);
        report();
        return true;
    }

    /**
     * chkUnitCode is not called here, so unitCode keeps whatever was set before, and it is null on
     * a new form unless setUnitCode was used.
     */
    public boolean checkUpdate(HttpServletRequest request) throws ErrMsgException {
        init();
        chkCode(request);
        chkDesc(request);
        chkDiskQuota(request);
        chkMsgSpaceQuota(request);
        chkOrders(request);
        chkSystem(request);
        chkIsDeptManager(request);
        report();
        return true;
    }

    /**
     * Deleting needs only a valid code; the other fields keep their defaults.
     */
    public boolean checkDel(HttpServletRequest request) throws ErrMsgException {
        init();
        chkCode(request);
        report();
        return true;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    public void setMsgSpaceQuota(long msgSpaceQuota) {
        this.msgSpaceQuota = msgSpaceQuota;
    }
    
    public void setSystem(boolean system) {
    	this.system = system;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isDeptManager() {
        return isDeptManager;
    }

    public void setDeptManager(boolean isDeptManager) {
        this.isDeptManager = isDeptManager;
    }
}
