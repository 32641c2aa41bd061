/*
 * Repairs the refund and renote flags on general-ledger pay plan entries, and the refund-or-renote
 * flag on their bill headers, so that they match the refund and renote rows in the pay plan
 * writeback table. The upgrade hook delegates to updatePayPlanAndWriteBack. That method first
 * reads the writeback rows into one set of entry ids per operation. It then reads the plan entries
 * that are already flagged, which splits those sets into flags still to set and flags to clear.
 * Finally it runs five kinds of batched updates inside one new transaction, and any failure there
 * rolls all of them back and returns an unsuccessful result.
 */
package kd.fi.fr.upgradeservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

/**
 *@ClassName:GLPayBillRefundRenoteUpgradeServiceImpl的升级前置服务实现类
 */
public class GLPayBillRefundRenoteUpgradeServiceImpl implements IUpgradeService{

    private static final Log log = LogFactory.getLog(GLPayBillRefundRenoteUpgradeServiceImpl.class);

    /**
     * Only rows with tombstone '0', a nonzero amount and a nonzero entry id count as evidence of a
     * refund or renote, and of the selected columns only fentryid and foperate are read below.
     */
    private static final String SELECT_SQL1 = "select fentryid, foperate, famount, ftargetentryid, fdetailid from t_fr_glrpayplanwriteback " +
            "where ftombstone = '0' and foperate in ('renote', 'refund') and famount != 0 and fentryid != 0";

    /**
     * Selects plan entries that already carry either flag, and each row is checked for both flags
     * independently below.
     */
    private static final String SELECT_SQL2 = "select fid, fentryid, frenote, frefund from t_fr_glrpayplan where frenote = '1' or frefund = '1'";

    /**
     * UPDATA_SQL1 and UPDATA_SQL2 set the refund and renote flags, UPDATA_SQL3 and UPDATA_SQL4
     * clear them, and each takes a single entry id parameter.
     */
    private static final String UPDATA_SQL1 = "update t_fr_glrpayplan set frefund = '1' where fentryid = ?";

    private static final String UPDATA_SQL2 = "update t_fr_glrpayplan set frenote = '1' where fentryid = ?";

    private static final String UPDATA_SQL3 = "update t_fr_glrpayplan set frefund = '0' where fentryid = ?";

    private static final String UPDATA_SQL4 = "update t_fr_glrpayplan set frenote = '0' where fentryid = ?";

    /**
     * Marks the header of the bill that owns the given entry and only ever sets the flag to '1'; a
     * bill with several matching entries is updated once per entry with the same value.
     */
    private static final String UPDATA_SQL5 = "update t_fr_glrpaybill set frefundornote = '1' where fid = (select fid from  t_fr_glrpayplan where fentryid  = ?)";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The version, iteration, database key and script name are ignored, so the same update
        // runs whatever they are.
        return updatePayPlanAndWriteBack();
    }

    /**
     * 根据付款计划回写记录中的退款、退票操作，更新总账付款报账单付款计划的退款、退票标识及单据头的退款退票标识。
     * @return 升级结果
     */
    public  UpgradeResult updatePayPlanAndWriteBack(){
        UpgradeResult result = new UpgradeResult();
        String algoKey = GLPayBillRefundRenoteUpgradeServiceImpl.class.getSimpleName();
        //遍历需要进行操作的集合
        Set<Long> refundSet = new HashSet<>(16);
        // Hash sets collapse duplicate writeback rows for one entry, so each entry id is updated
        // at most once per flag.
        Set<Long> renoteSet = new HashSet<>(16);

        try(DataSet dataSet0 = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"), SELECT_SQL1)){
            if(dataSet0.hasNext()){
                for(Row r : dataSet0){
                    // An entry with both a refund row and a renote row lands in both sets; the
                    // query admits no other operation values.
                    String op = r.getString("foperate");
                    if(StringUtils.equals("refund",op)){//退款
                        refundSet.add(r.getLong("fentryid"));
                    }
                    if(StringUtils.equals("renote",op)){
                        renoteSet.add(r.getLong("fentryid"));
                    }
                }
            }
        }

        //需要修改退款退票标记的分录id
        Set<Long> refundOrRenoteSet = new HashSet<>(16);
        // The union is taken before the second query trims refundSet and renoteSet. Headers are
        // therefore marked for every entry with a writeback row, including entries whose plan
        // flags are already correct.
        refundOrRenoteSet.addAll(refundSet);
        refundOrRenoteSet.addAll(renoteSet);


        //需要将退款、退票标识更改为0的数据
        Set<Long> setRefund0Set = new HashSet<>(16);
        Set<Long> setRenote0Set = new HashSet<>(16);

        try(DataSet dataSet1 = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"), SELECT_SQL2)) {
            if(dataSet1.hasNext()){
                for(Row r:dataSet1){
                    //存在则删除refundSet
                    if(StringUtils.equals("1",r.getString("frefund"))){
                        // For example, entry 7 has a refund row and frefund '1', so it leaves
                        // refundSet and is not rewritten. Entry 8 has frefund '1' but no refund
                        // row, so it goes to setRefund0Set and its flag is cleared.
                        if(refundSet.contains(r.getLong("fentryid"))){
                            refundSet.remove(r.getLong("fentryid"));
                        }else{
                            setRefund0Set.add(r.getLong("fentryid"));
                        }
                    }
                    //存在则删除renoteSet
                    if(StringUtils.equals("1",r.getString("frenote"))){
                        if(renoteSet.contains(r.getLong("fentryid"))){
                            renoteSet.remove(r.getLong("fentryid"));
                        }else{
                            setRenote0Set.add(r.getLong("fentryid"));
                        }
                    }
                }
            }
        }

        // One new transaction wraps all five update groups, so the flags set and cleared here
        // commit or roll back together.
        TXHandle h = TX.requiresNew("fi_fr_glrpayplanwriteback_renoterefund_updata");
        try {
            if(!refundSet.isEmpty()){
                log.info("开始更新总账付款报账单付款计划退款标识，" + " refundSet.size = " + refundSet.size());
                List<Object[]> updatePlanRefundParams = new ArrayList<>(16);
                // Ids are sent in batches of 1000, with the leftovers sent after the loop; for
                // example, 2500 ids run as batches of 1000, 1000 and 500. The four groups below
                // follow the same pattern.
                for(Long entryid:refundSet){
                    Object[] paramArr = new Object[]{entryid};
                    updatePlanRefundParams.add(paramArr);
                    if(updatePlanRefundParams.size() >= 1000){
                        DB.executeBatch(DBRoute.of("fi"),UPDATA_SQL1,updatePlanRefundParams);
                        updatePlanRefundParams.clear();
                    }
                }
                if (!updatePlanRefundParams.isEmpty()) {
                    DB.executeBatch(DBRoute.of("fi"),UPDATA_SQL1,updatePlanRefundParams);
                    updatePlanRefundParams.clear();
                }
            }
            if(!renoteSet.isEmpty()){
                log.info("开始更新总账付款报账单付款计划退票标识，" + " renoteSet.size = " + renoteSet.size());
                List<Object[]> updatePlanRenoteParams = new ArrayList<>(16);
                for(Long entryid:renoteSet){
                    Object[] paramArr = new Object[]{entryid};
                    updatePlanRenoteParams.add(paramArr);
                    if(updatePlanRenoteParams.size() >= 1000){
                        DB.executeBatch(DBRoute.of("fi"),UPDATA_SQL2,updatePlanRenoteParams);
                        updatePlanRenoteParams.clear();
                    }
                }
                if (!updatePlanRenoteParams.isEmpty()) {
                    DB.executeBatch(DBRoute.of("fi"),UPDATA_SQL2,updatePlanRenoteParams);
                    updatePlanRenoteParams.clear();
                }
            }

            // The clear sets are disjoint from the set lists for the same flag, so the order of
            // setting and clearing does not change the outcome.
            if(!setRefund0Set.isEmpty()){
                log.info("开始更新总账付款报账单付款计划退款标识为0，" + " setRefund0Set.size = " + setRefund0Set.size());
                List<Object[]> updatePlanRefund0Params = new ArrayList<>(16);
                for(Long entryid:setRefund0Set){
                    Object[] paramArr = new Object[]{entryid};
                    updatePlanRefund0Params.add(paramArr);
                    if(updatePlanRefund0Params.size() >= 1000){
                        DB.executeBatch(DBRoute.of("fi"),UPDATA_SQL3,updatePlanRefund0Params);
                        updatePlanRefund0Params.clear();
                    }
                }
                if (!updatePlanRefund0Params.isEmpty()) {
                    DB.executeBatch(DBRoute.of("fi"),UPDATA_SQL3,updatePlanRefund0Params);
                    updatePlanRefund0Params.clear();
                }
            }
            if(!setRenote0Set.isEmpty()){
                log.info("开始更新总账付款报账单付款计划退票标识为0，" + " setRenote0Set.size = " + setRenote0Set.size());
                List<Object[]> updatePlanRenote0Params = new ArrayList<>(16);
                for(Long entryid:setRenote0Set){
                    Object[] paramArr = new Object[]{entryid};
                    updatePlanRenote0Params.add(paramArr);
                    if(updatePlanRenote0Params.size() >= 1000){
                        DB.executeBatch(DBRoute.of("fi"),UPDATA_SQL4,updatePlanRenote0Params);
                        updatePlanRenote0Params.clear();
                    }
                }
                if (!updatePlanRenote0Params.isEmpty()) {
                    DB.executeBatch(DBRoute.of("fi"),UPDATA_SQL4,updatePlanRenote0Params);
                    updatePlanRenote0Params.clear();
                }
            }

            // Uses the union built before trimming, and no header flag is ever reset to '0' here.
            if(!refundOrRenoteSet.isEmpty()){
                log.info("开始更新总账付款报账单单据头退款退票标识，" + " refundOrRenoteSet.size = " + refundOrRenoteSet.size());
                List<Object[]> updateRefundOrRenoteParams = new ArrayList<>(16);
                for(Long entryid:refundOrRenoteSet){
                    Object[] paramArr = new Object[]{entryid};
                    updateRefundOrRenoteParams.add(paramArr);
                    if(updateRefundOrRenoteParams.size() >= 1000){
                        DB.executeBatch(DBRoute.of("fi"),UPDATA_SQL5,updateRefundOrRenoteParams);
                        updateRefundOrRenoteParams.clear();
                    }
                }
                if (!updateRefundOrRenoteParams.isEmpty()) {
                    DB.executeBatch(DBRoute.of("fi"),UPDATA_SQL5,updateRefundOrRenoteParams);
                    updateRefundOrRenoteParams.clear();
                }
            }
            // This is reached only when every batch returned without throwing.
            result.setLog(ResManager.loadKDString("更新总账付款报账单付款计划退款退票标识、单据头退款退票标识成功。", "GLPayBillRefundRenoteUpgradeService_1", "fi-fr-upgradeservice", new Object[0]));
            result.setSuccess(true);

        }catch(Throwable t){
            log.info("更新总账付款报账单付款计划退款退票标识、单据头退款退票标识失败。");
            // Catching Throwable means errors as well as exceptions mark the transaction for
            // rollback. The result then carries a fixed failure message, not the exception text.
            h.markRollback();
            result.setLog(ResManager.loadKDString("更新总账付款报账单付款计划退款退票标识、单据头退款退票标识失败。", "GLPayBillRefundRenoteUpgradeService_2", "fi-fr-upgradeservice", new Object[0]));
            result.setSuccess(false);
        }
        finally{
            // Closing in finally ends the transaction on both paths, and the rollback mark set
            // above decides that it is undone.
            h.close();
        }
        return result;
    }
}
