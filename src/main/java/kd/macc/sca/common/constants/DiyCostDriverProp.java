/*
 * Holds string constants that name the fields of a custom cost-driver bill and its entry rows, so
 * code that reads or writes those data objects uses one shared key for each field instead of
 * repeating literals.
 */
package kd.macc.sca.common.constants;

/**
 * 自定义成本动因类型
 */
public class DiyCostDriverProp {

    /**
     * Key of the entry-row collection. The other constants name header or row fields and are
     * looked up by name, so each value must match the field key defined on the form.
     */
    public final static String ENTRYENTITY = "entryentity";

    /**
     * The constant name and its value differ here: ACCOUNTORG holds the field key org.
     */
    public final static String ACCOUNTORG = "org";
    public final static String COSTACCOUNT = "costaccount";
    public final static String BILLNO = "billno";
    public final static String COSTDRIVER = "costdriver";
    public final static String COSTCENTER = "costcenter";
    public final static String REMARK = "remark";

    public final static String ALLOCCLASS = "allocclass";

    /**
     * Keys for when a record takes and loses effect, by date and by period, plus its effect status
     * and the id of its source record.
     */
    public final static String EFFECTDATE = "effectdate";
    public final static String EXPDATE = "expdate";
    public final static String EFFECTSTATUS = "effectstatus";
    public final static String EFFECTPERIOD = "effectperiod";
    public final static String EXPPERIOD = "expperiod";
    public final static String SOURCEID = "sourceid";

    public final static String MANUORG = "manuorg";
    public final static String BILLSTATUS = "billstatus";
    public final static String COSTBASEUNIT = "costbaseunit";
    public final static String QTY = "qty";
    public final static String BENEFCOSTCENTER = "benefcostcenter";
    public final static String ORGDUTYNAME = "orgdutyname";

    public final static String ENTRYQTY = "entryqty";//实际使用执行数
    public final static String COSTOBJECT = "costobject";
    public final static String CBMANUORG = "cbmanuorg";
    public final static String MATERIAL = "material";
    public final static String MODELNUM = "modelnum";
    public final static String BASEUNIT = "baseunit";
    public final static String AUXPTY = "auxpty";
    public final static String VERSION = "version";
    public final static String SOTYPE = "sotype";
    public final static String SRCBILLNUMBER = "srcbillnumber";
    public final static String SRCBILLROW = "srcbillrow";
    public final static String MATERIAL_GROUP_STD = "materialgroupstd";
    public final static String MATERIAL_GROUP = "materialgroup";

    /**
     * Material descriptor keys that are separate from material, modelnum, auxpty and version
     * above; they name distinct fields and are not aliases of them.
     */
    public final static String MATNUM = "matnum";
    public final static String MATNAME = "matname";
    public final static String MATMODELNUM = "matmodelnum";
    public final static String MATAUXPTY = "matauxpty";
    public final static String MATVERSION = "matversion";

    public final static String CONFIGUREDCODE = "configuredcode";
    public final static String TRACKNUMBER = "tracknumber";
}
