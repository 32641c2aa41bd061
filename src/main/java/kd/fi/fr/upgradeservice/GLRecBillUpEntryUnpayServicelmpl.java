/*
 * Marks receipt settle entries whose payer is an internal customer or supplier as fully unpaid, by
 * copying the received amount into the unpaid amount, and runs before the upgrade's SQL script. It
 * first reads customer and supplier ids from the entries on the "fi" route, then keeps only those
 * flagged as internal companies in the "sys" base data. It then runs one update for the internal
 * customers and one for the internal suppliers, each in its own new transaction. Both steps write
 * to a shared log, error text and success flag, which end up in the returned UpgradeResult.
 */
package kd.fi.fr.upgradeservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 *         @Description 总账收款报账单【内部单位】未协同付款金额更新服务
 */
public class GLRecBillUpEntryUnpayServicelmpl implements IUpgradeService {

	/**
	 * select FDetailID, fsupplier, fcustomer from
	 * t_fr_glrrecsettleentry where fpayertype in ('bd_customer', 'bd_supplier')
	 */
	private static final String QUERY_SQL0 = "select FDetailID, fsupplier, fcustomer from t_fr_glrrecsettleentry where fpayertype in ('bd_customer', 'bd_supplier')";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey,
			final String sqlFileName) {
		UpgradeResult result = new UpgradeResult();

		String algoKey = "GLRecBillUpEntryUnpayServicelmpl";
		Set<Long> supBills = new HashSet<>();
		Set<Long> cusBills = new HashSet<>();
		Set<Long> custInners = new HashSet<>();
		Set<Long> supInners = new HashSet<>();
		try (final DataSet dataSet = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"), QUERY_SQL0)) {
			if (dataSet.hasNext()) {
				for (Row row : dataSet) {
					Long sup = row.getLong("fsupplier");
					// Null and 0 both mean the entry has no supplier, so neither is looked up; the
					// sets also remove duplicate ids across entries.
					if (sup != null && sup != 0L) {
						supBills.add(sup);
					}
					Long cus = row.getLong("fcustomer");
					if (cus != null && cus != 0L) {
						cusBills.add(cus);
					}
				}
			}
		}
		// The lookup is skipped when no entry has a customer, so no IN clause is built from an
		// empty array.
		if (!cusBills.isEmpty()) {
			Long[] toArray = cusBills.toArray(new Long[0]);
			SqlBuilder sqlBuilder = new SqlBuilder();
			// Internal status comes from the base-data customer table on the "sys" route, not from
			// the settle entries on "fi".
			sqlBuilder.append("select fid from T_BD_Customer where fchkisinternalcompany = '1' and", new Object[0]);
			sqlBuilder.appendIn("fid", toArray);
			try (final DataSet dataSet = DB.queryDataSet(algoKey + "_2", DBRoute.of("sys"), sqlBuilder)) {
				if (dataSet.hasNext()) {
					for (Row row : dataSet) {
						Long fid = row.getLong("fid");
						custInners.add(fid);
					}
				}
			}
		}
		if (!supBills.isEmpty()) {
			Long[] toArray = supBills.toArray(new Long[0]);
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select fid from T_BD_Supplier where fchkisinternalcompany = '1' and ", new Object[0]);
			sqlBuilder.appendIn("fid", toArray);
			try (final DataSet dataSet = DB.queryDataSet(algoKey + "_3", DBRoute.of("sys"), sqlBuilder)) {
				if (dataSet.hasNext()) {
					for (Row row : dataSet) {
						Long fid = row.getLong("fid");
						supInners.add(fid);
					}
				}
			}

		}
		// With no internal customers or suppliers both updates are skipped, and the result reports
		// success with an empty log.
		boolean success = true;
		String resultLog = "";
		String resultErrorMsg = "";
		if (!custInners.isEmpty()) {
			List<String> cusIds = new ArrayList<String>(custInners.size());
			for (Long cu : custInners) {
				cusIds.add(String.valueOf(cu));
			}
			String[] toArray = cusIds.toArray(new String[0]);
			SqlBuilder sqlBuilder = new SqlBuilder();
			// Only rows with zero unpaid, paid and paying amounts change, so a rerun skips rows
			// already set to a nonzero received amount.
			sqlBuilder.append(
					"update t_fr_glrrecsettleentry set funpayamt = frecamount where funpayamt = 0 and fpaidamt = 0 and fpayingamt = 0 and",
					new Object[0]);
			sqlBuilder.appendIn("fcustomer", toArray);
			// requiresNew gives this update its own transaction, so a failure here rolls back only
			// the customer rows and the supplier step still runs.
			try (TXHandle txHandle = TX.requiresNew("fi_fr_recbill_update1")) {
				try {
					DB.execute(DBRoute.of("fi"), sqlBuilder);
					resultLog = ResManager.loadKDString("总账收款报账单【内部客户】未协同付款金额更新成功。",
							"GLRecBillUpEntryUnpayServicelmpl_1", "fi-fr-upgradeservice");
				} catch (Throwable e) {
					// The exception is caught rather than rethrown, and its message is kept for
					// the result's error info.
					txHandle.markRollback();
					resultErrorMsg = e.getMessage();
					String msg = ResManager.loadKDString("总账收款报账单【内部客户】未协同付款金额更新失败。",
							"GLRecBillUpEntryUnpayServicelmpl_2", "fi-fr-upgradeservice");
					resultLog = (resultLog.length() > 0) ? (resultLog + "--" + msg) : msg;
					success = false;
				}
			}
		}
		if (!supInners.isEmpty()) {
			List<String> supIds = new ArrayList<String>(supInners.size());
			for (Long sup : supInners) {
				supIds.add(String.valueOf(sup));
			}
			String[] toArray = supIds.toArray(new String[0]);
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append(
					"update t_fr_glrrecsettleentry set funpayamt = frecamount where funpayamt = 0 and fpaidamt = 0 and fpayingamt = 0 and",
					new Object[0]);
			sqlBuilder.appendIn("fsupplier", toArray);
			try (TXHandle txHandle = TX.requiresNew("fi_fr_recbill_update2")) {
				try {
					DB.execute(DBRoute.of("fi"), sqlBuilder);
					String msg = ResManager.loadKDString("总账收款报账单【内部供应商】未协同付款金额更新成功。",
							"GLRecBillUpEntryUnpayServicelmpl_3", "fi-fr-upgradeservice");
					// Messages are joined with "--"; for example, a failed customer step followed
					// by a successful supplier step gives "…内部客户…失败。--…内部供应商…成功。" with success
					// false.
					resultLog = (resultLog.length() > 0) ? (resultLog + "--" + msg) : msg;
				} catch (Throwable e) {
					txHandle.markRollback();
					// Both steps' exception messages are joined the same way, so the error info
					// can hold up to two messages.
					resultErrorMsg = resultErrorMsg != null && resultErrorMsg.length() > 0 ? resultErrorMsg + "--" + e.getMessage()
							: e.getMessage();
					String msg = ResManager.loadKDString("总账收款报账单【内部供应商】未协同付款金额更新失败。",
							"GLRecBillUpEntryUnpayServicelmpl_4", "fi-fr-upgradeservice");
					resultLog = (resultLog.length() > 0) ? (resultLog + "--" + msg) : msg;
					success = false;
				}
			}
		}
		result.setLog(resultLog);
		result.setSuccess(success);
		// Error info is set only on failure; a successful run returns just the log and the flag.
		if (!success) {
			result.setErrorInfo(resultErrorMsg);
		}
		return result;
	}

}
