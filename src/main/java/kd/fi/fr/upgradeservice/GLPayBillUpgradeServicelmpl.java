/*
 * Fills in the pay status of general-ledger pay plan entries whose status is a single space, and
 * then the status of the bill headers those entries belong to, from their pay, locked and settled
 * amounts. One query reads the blank-status entries, and a grouped copy sums their amounts per
 * bill id. Entries are classified row by row and written with UPDATA_0. Each bill's sums are then
 * classified and written with UPDATA_1, so a header status reflects only the entries this query
 * selected. The result reports success when both steps complete or there is nothing to do.
 */
package kd.fi.fr.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fr.enums.BillStatusEnum;

/**
 * @desc 总账付款报账单升级:
 * 更新总账付款报账单付款计划和报账单的付款状态
 *
 */
public class GLPayBillUpgradeServicelmpl implements IUpgradeService{

    /**
     * Only plans whose status is exactly one space are selected, so plans that already have a
     * status are left alone.
     */
    private static final String QUERY_SQL0 = "select fentryid,fid,fplanbillstatus,fpayamount,flockedamt,funlockamt,fsettledamt,funsettleamt from t_fr_glrpayplan where fplanbillstatus = ' '";

    private static final String UPDATA_0 = "update t_fr_glrpayplan set fplanbillstatus = ? where fentryid = ?";

    private static final String UPDATA_1 = "update t_fr_glrpaybill set fbillstatus = ? where  fid = ?";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String algoKey = GLPayBillUpgradeServicelmpl.class.getSimpleName();
        // 查询付款状态为空的付款计划，并按报账单汇总金额
        try (DataSet dSet0 = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), QUERY_SQL0)) {
                // Grouping works on a copy so that dSet0 is still available for the per-entry
                // loop. Only pay, locked and settled amounts are summed because the header rules
                // use nothing else. dSet1 is closed in the finally below.
                DataSet dSet1 = dSet0.copy().groupBy(new String[] { "fid" })
                                .sum("fpayamount","sumpayamount")
                                .sum("flockedamt", "sumlockedamt")
                                .sum("fsettledamt", "sumsettledamt")
                                .finish();
                    try {
                        if (dSet0.hasNext()) {
                            List<Object[]> params = new ArrayList<>(16);
                            for (Row r : dSet0) {
                                // The status defaults to NOPAY_STATUS, so an entry that matches
                                // none of the rules is still written with that status.
                                Object[] paramArr = new Object[] { BillStatusEnum.NOPAY_STATUS.getType(), r.getLong("fentryid") };
                                BigDecimal payAmount = r.getBigDecimal("fpayamount");
                                BigDecimal lockedAmt = r.getBigDecimal("flockedamt");
                                BigDecimal unlockAmt = r.getBigDecimal("funlockamt");
                                BigDecimal settledAmt = r.getBigDecimal("fsettledamt");
                                // Rules are tried in order, settled amount first, with fpayamount
                                // 100 in these cases. Settled 100 gives PAYED_STATUS, and settled
                                // 30 gives PARTPAY_STATUS. Settled 0, locked 100 and unlocked 0
                                // gives WAITPAY_STATUS, while settled 0, locked 0 and unlocked 100
                                // fails the third rule and gives NOPAY_STATUS.
                                if (settledAmt.compareTo(payAmount) == 0) {
                                    paramArr[0] = BillStatusEnum.PAYED_STATUS.getType();
                                } else if (settledAmt.compareTo(payAmount) < 0 && settledAmt.compareTo(BigDecimal.ZERO) > 0) {
                                    paramArr[0] = BillStatusEnum.PARTPAY_STATUS.getType();
                                } else if (lockedAmt.compareTo(payAmount) <= 0 && unlockAmt.compareTo(payAmount) != 0) {
                                    paramArr[0] = BillStatusEnum.WAITPAY_STATUS.getType();
                                } else if (unlockAmt.compareTo(payAmount) == 0) {
                                    paramArr[0] = BillStatusEnum.NOPAY_STATUS.getType();
                                }
                                params.add(paramArr);
                                // Full batches of 1000 are written here as soon as they fill, and
                                // the transaction opened after the loop covers only the remaining
                                // rows.
                                if (params.size() == 1000) {
                                    DB.executeBatch(DBRoute.of("fi"), UPDATA_0, params);
                                    params.clear();
                                }
                            }
                            TXHandle h = TX.requiresNew("fi_fr_paybill_update");
                            try {
                                if (!params.isEmpty()) {
                                    DB.executeBatch(DBRoute.of("fi"), UPDATA_0, params);
                                }
                            } catch (Throwable t) {
                                // Errors from this remainder batch are rolled back here and reported
                                // like a header failure, and the headers are left unchanged.
                                h.markRollback();
                                result.setErrorInfo(t.getMessage());
                                result.setLog(ResManager.loadKDString("总账付款报账单的付款状态更新失败。", "CreditFilesAndLogUpgradeService_2", "fi-fr-upgradeservice", new Object[0]));
                                result.setSuccess(false);
                                return result;
                            } finally {
                                h.close();
                            }
                        }
                        if (dSet1.hasNext()) {
                            List<Object[]> param = new ArrayList<>(16);
                            for (Row r1 : dSet1) {
                                BigDecimal settledAmtSum = r1.getBigDecimal("sumsettledamt");
                                BigDecimal lockedAmtSum = r1.getBigDecimal("sumlockedamt");
                                BigDecimal totalAmountLoc = r1.getBigDecimal("sumpayamount");
                                // A single space means that no rule matched, and such bills are
                                // left out of the batch so their header status stays unchanged.
                                Object[] paramArr = new Object[] { " ", r1.getLong("fid") };//为空的数据不更新
                                // Take sumpayamount 300 as an example. Locked 300 with settled 0
                                // gives WAITPAY_STATUS, settled 120 gives PARTPAY_STATUS and
                                // settled 300 gives PAYED_STATUS. Locked 0 with settled 0 is
                                // skipped. A bill whose three sums are all zero matches the third
                                // rule and becomes PAYED_STATUS.
                                if (lockedAmtSum.compareTo(totalAmountLoc) <= 0 && settledAmtSum.compareTo(BigDecimal.ZERO) == 0 && lockedAmtSum.compareTo(BigDecimal.ZERO) > 0) {
                                    paramArr[0] = BillStatusEnum.WAITPAY_STATUS.getType();//根据报账单已结算金额的汇总值、已冻结金额的汇总值、款项金额的汇总值的关系来更新表头单据状态
                                } else if (settledAmtSum.compareTo(totalAmountLoc) < 0 && settledAmtSum.compareTo(BigDecimal.ZERO) > 0) {
                                    paramArr[0] = BillStatusEnum.PARTPAY_STATUS.getType();
                                } else if (settledAmtSum.compareTo(totalAmountLoc) == 0) {
                                    paramArr[0] = BillStatusEnum.PAYED_STATUS.getType();
                                }
                                // This compares references: the default is the same interned
                                // literal, so the test detects whether any rule replaced it.
                                if(paramArr[0] != " "){
                                    param.add(paramArr);
                                }
                                if (param.size() == 1000) {
                                    DB.executeBatch(DBRoute.of("fi"), UPDATA_1, param);
                                    param.clear();
                                }
                            }
                            TXHandle h = TX.requiresNew("fi_fr_paybill_update");
                            try {
                                if (!param.isEmpty()) {
                                    DB.executeBatch(DBRoute.of("fi"), UPDATA_1, param);
                                    result.setLog(ResManager.loadKDString("总账付款报账单的付款状态已成功更新。", "CreditFilesAndLogUpgradeService_1", "fi-fr-upgradeservice", new Object[0]));
                                    result.setSuccess(true);
                                } else {
                                    result.setLog(ResManager.loadKDString("总账付款报账单的付款状态已成功更新。", "CreditFilesAndLogUpgradeService_1", "fi-fr-upgradeservice", new Object[0]));
                                    result.setSuccess(true);
                                }
                            } catch (Throwable t) {
                                h.markRollback();
                                // As in the entry step, a failure here reports the exception
                                // message and marks the upgrade unsuccessful.
                                result.setErrorInfo(t.getMessage());
                                result.setLog(ResManager.loadKDString("总账付款报账单的付款状态更新失败。", "CreditFilesAndLogUpgradeService_2", "fi-fr-upgradeservice", new Object[0]));
                                result.setSuccess(false);
                            } finally {
                                h.close();
                            }
                        } else {
                            // No grouped rows means the first query found no blank-status plans,
                            // so nothing was changed.
                            result.setLog(ResManager.loadKDString("总账付款报账单的付款状态无需更新。", "CreditFilesAndLogUpgradeService_0", "fi-fr-upgradeservice", new Object[0]));
                            result.setSuccess(true);
                        }
                    } finally {
                        // dSet1 is not managed by the try-with-resources, so it is closed here on
                        // every path.
                        if (dSet1 != null) {
                            dSet1.close();
                        }
                    }
        }
        return result;
    }
}
