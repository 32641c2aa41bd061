/*
 * Repairs payment-plan data of general-ledger pay bills whose frefundornote flag is '1',
 * optionally narrowed to given bill numbers. Two reads build one map from agent-pay and
 * payment-bill entry IDs to their refund bill IDs. A third read walks write-back rows of type
 * renote or refund. Each such row that still has frecid 0 gets its frecid from the map through
 * ftargetentryid, and every row's amount is summed per plan entry. The three batch updates then
 * run in one new transaction, so they commit or roll back together.
 */
package kd.fi.fr.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;

/**
 * @description 升级脚本，用于更新总账付款报账单的付款计划反写子分录的收款单ID，更新付款计划的累计退款金额和累计退票金额
 */
public class GLPayBillRefundRenoteAmtUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(GLPayBillRefundRenoteAmtUpgradeServiceImpl.class);

    // sql语句的拼接
    // 代发单分录与收款单ID对应关系的查询sql
    private static final String SELECT_SQL1_PREFIX = "select cae.fsourceentryid, cae.fid, cae.fentryid, cae.fplainamount, cae_e.frefundbillid from t_cas_agentpaybillentry cae " +
            " left join t_cas_agentpaybillentry_e cae_e on cae.fentryid = cae_e.fentryid " +
            " where cae.fid in " +
            "   (select t_cas_agentpaybill.fid from t_cas_agentpaybill " +
            "    where t_cas_agentpaybill.fsourcebillnumber in " +
            "       (select t_fr_glrpaybill.fbillno from t_fr_glrpaybill where t_fr_glrpaybill.frefundornote = '1'";
    /**
     * Two closing parentheses are needed because the prefix opens two nested subqueries. The
     * optional bill-number filter is inserted between prefix and suffix, inside the innermost one.
     */
    private static final String SELECT_SQL1_SUFFIX = " ))";
    // 付款单分录与收款单ID对应关系的查询sql
    private static final String SELECT_SQL2_PREFIX = "select  cpe.fsourcebillentryid, cpe.fid,  cpe.fentryid,  cpe.factamount,  cp_e.frefundbillid from  t_cas_paymentbillentry cpe " +
            " left join t_cas_paymentbill cp on  cpe.fid = cp.fid " +
            "left join t_cas_paymentbill_e cp_e on  cp.fid = cp_e.fid " +
            "where cp.fsourcebillid in (select t_fr_glrpaybill.fid from t_fr_glrpaybill where  t_fr_glrpaybill.frefundornote = '1'";
    /**
     * Closes the single subquery on t_fr_glrpaybill opened by the prefix. The same filter text
     * fits all three queries because each innermost subquery reads t_fr_glrpaybill.
     */
    private static final String SELECT_SQL2_SUFFIX = ")";
    // 查付款计划反写子分录的退票、退款数据
    private static final String SELECT_SQL3_PREFIX = "select fgwb.fentryid ,fgwb.foperate, fgwb.famount, fgwb.ftargetentryid, fgwb.fdetailid, fgwb.frecid from t_fr_glrpayplanwriteback fgwb " +
            "  left join t_fr_glrpayplan fgp on fgwb.fentryid = fgp.fentryid " +
            "  where fgwb.ftombstone = '0' and fgwb.foperate in ('renote', 'refund') " +
            "and fgp.fid in (select t_fr_glrpaybill.fid from t_fr_glrpaybill where t_fr_glrpaybill.frefundornote = '1'";
    private static final String SELECT_SQL3_SUFFIX = ")";

    // 更新sql
    private static final String UPDATA_SQL1 = "update t_fr_glrpayplanwriteback set frecid = ? where fdetailid = ?";

    /**
     * Sets the renote total outright instead of adding to it, so the value written is just the sum
     * gathered from the selected write-back rows.
     */
    private static final String UPDATA_SQL2 = "update t_fr_glrpayplan set frenoteamt = ? where fentryid = ?";

    /**
     * Follows the same overwrite rule as the renote update, applied to the refund total.
     */
    private static final String UPDATA_SQL3 = "update t_fr_glrpayplan set frefundamt = ? where fentryid = ?";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Null means no bill-number filter, so the upgrade covers every bill with frefundornote
        // '1'.
        return updatePayPlanAndWriteBack(null);
    }

    /**
     *
     * @param glrpaybillnoList  需要处理的总账付款报账单的单据编号集合，为null或空时处理所有总账付款报账单
     * @return 升级结果
     */
    public UpgradeResult updatePayPlanAndWriteBack(List<String> glrpaybillnoList){
        // An empty or null list gives the same unfiltered run as the upgrade hook; otherwise only
        // the listed bill numbers are read and updated.
        UpgradeResult result = new UpgradeResult();
        String algoKey = "GLPayBillRefundRenoteAmtUpgradeServiceImpl";
        String appendSQL = getAppendSql(glrpaybillnoList);
        // 根据glrpaybill拼出sql，查出代发单分录以及付款单分录与收款单的对应关系
        Map<Long, Long> targetEntryRecIdMap = new HashMap<>();
        // 查代发单分录与收款单的对应关系
        String selectSQL1 = SELECT_SQL1_PREFIX + appendSQL + SELECT_SQL1_SUFFIX;
        // The DataSet is closed by try-with-resources right after its rows are copied into the
        // map.
        DataSet agentDataSet = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"), selectSQL1);
        try (agentDataSet) {
            if (agentDataSet.hasNext()) {
                for (Row r : agentDataSet) {
                    // A null refund bill ID from the left join is still stored, but the later null
                    // check treats it like a missing key, so such entries never set frecid.
                    targetEntryRecIdMap.put(r.getLong("fentryid"), r.getLong("frefundbillid"));
                }
            }
        }
        // 查付款单分录与收款单的对应关系
        String selectSQL2 = SELECT_SQL2_PREFIX + appendSQL + SELECT_SQL2_SUFFIX;
        DataSet paymentDataSet = DB.queryDataSet(algoKey + "_2", DBRoute.of("fi"), selectSQL2);
        try (paymentDataSet) {
            if (paymentDataSet.hasNext()) {
                for (Row r : paymentDataSet) {
                    // Payment-bill entries share the map with agent-pay entries; if an entry ID
                    // appeared in both results, this later put would win.
                    targetEntryRecIdMap.put(r.getLong("fentryid"), r.getLong("frefundbillid"));
                }
            }
        }
        // 用于更新frecid的参数列表
        List<Object[]> updateWBRecIdParams = new ArrayList<>(16);
        // 用于更新总账付款报账单的付款计划累计退款金额的总账付款报账单付款计划ID与金额的映射
        Map<Long, BigDecimal> wbRefundAmtMap = new HashMap<>();
        // 用于更新总账付款报账单的付款计划累计退票金额的付款报账单付款计划ID与金额的映射
        Map<Long, BigDecimal> wbRenoteAmtMap = new HashMap<>();
        // 遍历付款计划反写子分录数据，填充相关参数列表
        String selectSQL3 = SELECT_SQL3_PREFIX + appendSQL + SELECT_SQL3_SUFFIX;
        DataSet writeBackDataSet = DB.queryDataSet(algoKey + "_3", DBRoute.of("fi"), selectSQL3);
        try (writeBackDataSet) {
            if (writeBackDataSet.hasNext()) {
                for (Row r : writeBackDataSet) {
                    Object[] paramArr = new Object[2];
                    // ftargetentryid is matched against the agent-pay and payment entry IDs
                    // collected above to find the refund bill ID.
                    Long targetEntryId = r.getLong("ftargetentryid");
                    // Rows already linked or with no mapped refund bill skip only the frecid
                    // update; their amounts are still summed below.
                    if (r.getLong("frecid") == 0L && targetEntryRecIdMap.get(targetEntryId) != null) {
                        paramArr[0] = targetEntryRecIdMap.get(targetEntryId);
                        paramArr[1] = r.getLong("fdetailid");
                        updateWBRecIdParams.add(paramArr);
                    }
                    // Amounts accumulate per plan entry. Example: rows for entry 100 of renote 30,
                    // renote 20 and refund 5 give renote map {100: 50} and refund map {100: 5},
                    // later written as frenoteamt 50 and frefundamt 5.
                    if (StringUtils.equals("renote", r.getString("foperate"))) {
                        if (wbRenoteAmtMap.get(r.getLong("fentryid")) != null) {
                            wbRenoteAmtMap.put(r.getLong("fentryid"),
                                    wbRenoteAmtMap.get(r.getLong("fentryid")).add(r.getBigDecimal("famount")));
                        } else {
                            wbRenoteAmtMap.put(r.getLong("fentryid"), r.getBigDecimal("famount"));
                        }
                    } else if (StringUtils.equals("refund", r.getString("foperate"))) {
                        if (wbRefundAmtMap.get(r.getLong("fentryid")) != null) {
                            wbRefundAmtMap.put(r.getLong("fentryid"),
                                    wbRefundAmtMap.get(r.getLong("fentryid")).add(r.getBigDecimal("famount")));
                        } else {
                            wbRefundAmtMap.put(r.getLong("fentryid"), r.getBigDecimal("famount"));
                        }
                    }
                }
            }
        }
        // updatePlanRefundAmtParams列表，更新付款计划的累计退款金额
        List<Object[]> updatePlanRefundAmtParams = new ArrayList<>(16);
        // Parameter order follows the update SQL: the amount comes first for the set clause, and
        // the plan entry ID second for the where clause.
        for (Map.Entry<Long, BigDecimal> entry : wbRefundAmtMap.entrySet()) {
            Object[] paramArr = new Object[2];
            paramArr[0] = entry.getValue();
            paramArr[1] = entry.getKey();
            updatePlanRefundAmtParams.add(paramArr);
        }
        // updatePlanRenoteAmtParams列表，更新付款计划的累计退票金额
        List<Object[]> updatePlanRenoteAmtParams = new ArrayList<>(16);
        for (Map.Entry<Long, BigDecimal> entry : wbRenoteAmtMap.entrySet()) {
            Object[] paramArr = new Object[2];
            paramArr[0] = entry.getValue();
            paramArr[1] = entry.getKey();
            updatePlanRenoteAmtParams.add(paramArr);
        }
        // 判断是否存在需要更新的参数
        if (updateWBRecIdParams.isEmpty() && updatePlanRefundAmtParams.isEmpty() && updatePlanRenoteAmtParams.isEmpty()) {
            // With nothing to write, no transaction is opened and the result still reports
            // success.
            result.setLog(ResManager.loadKDString("没有数据需要更新。",
                    "GLPayBillRefundRenoteAmtUpgradeService_0", "fi-fr-upgradeservice", new Object[0]));
            result.setSuccess(true);
            return result;
        }
        // 更新付款计划反写子分录的收款单ID、更新付款计划累计退票金额、累计退款金额
        TXHandle txHandle = TX.requiresNew("fi_fr_glrpayplanwriteback_recidrenoteamtrefundamt_updata");
        // Closing the handle ends the transaction started above; the catch block marks it for
        // rollback before that close happens.
        try (txHandle) {
            try {
                if (!updateWBRecIdParams.isEmpty()) {
                    log.info("开始更新总账付款报账单付款计划反写子分录的收款单ID，"
                            + " 入参updateWBRecIdParams.size = " + updateWBRecIdParams.size());
                    DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL1, updateWBRecIdParams);
                }
                if (!updatePlanRenoteAmtParams.isEmpty()) {
                    log.info("开始更新总账付款报账单付款计划累计退票金额，"
                            + " 入参updatePlanRenoteAmtParams.size = " + updatePlanRenoteAmtParams.size());
                    DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL2, updatePlanRenoteAmtParams);
                }
                if (!updatePlanRefundAmtParams.isEmpty()) {
                    log.info("开始更新总账付款报账单付款计划累计退款金额，"
                            + " 入参updatePlanRefundAmtParams.size = " + updatePlanRefundAmtParams.size());
                    DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL3, updatePlanRefundAmtParams);
                }
                result.setLog(ResManager.loadKDString("更新总账付款报账单付款计划反写子分录的收款单ID，更新付款计划累计退款金额、累计退票金额成功。",
                        "GLPayBillRefundRenoteAmtUpgradeService_1", "fi-fr-upgradeservice", new Object[0]));
                result.setSuccess(true);
            } catch (Throwable e) {
                log.info("更新总账付款报账单付款计划反写子分录的收款单ID，更新付款计划累计退款金额、累计退票金额失败");
                // Any Throwable from a batch undoes all three updates, including batches already
                // run. It is reported as a failed result instead of being rethrown.
                txHandle.markRollback();
                result.setLog(ResManager.loadKDString("更新总账付款报账单付款计划反写子分录的收款单ID，更新付款计划累计退款金额、累计退票金额失败。",
                        "GLPayBillRefundRenoteAmtUpgradeService_2", "fi-fr-upgradeservice", new Object[0]));
                result.setSuccess(false);
            }
        }
        // The result carries only success or failure with a fixed message; batch sizes appear only
        // in the info log.
        return result;
    }

    /**
     * Builds the bill-number filter that is placed inside each query's t_fr_glrpaybill subquery.
     * Example: ["A1", "B'2"] gives " and t_fr_glrpaybill.fbillno in ( 'A1','B''2' )".
     */
    private String getAppendSql(List<String> glrpaybillnoList){
        // An empty string leaves all three queries unfiltered.
        if (CollectionUtils.isEmpty(glrpaybillnoList)) {
            return "";
        }
        // 单据编号中的单引号转义，避免拼接sql被篡改
        List<String> escapedBillnos = new ArrayList<>(glrpaybillnoList.size());
        for (String billno : glrpaybillnoList) {
            escapedBillnos.add(billno == null ? null : billno.replace("'", "''"));
        }
        // Joining with ',' and adding the outer quotes on the next line wraps every bill number in
        // single quotes.
        String billnos = String.join("','", escapedBillnos);
        return " and t_fr_glrpaybill.fbillno in ( '" + billnos + "' )";
    }
}
