/*
 * Fills in the currency on receipt-change detail rows that have none by copying it from the source
 * pay bill named in each row. It reads the rows with currency 0 and maps each entry id to its
 * source bill id. It then looks up each distinct source bill's currency and writes it back in
 * batches, all inside one new transaction. Rows whose source id is empty, "0", or not found are
 * left unchanged.
 */
package kd.fi.fr.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 
 * @Description 收款信息变更单币别更新服务
 */
public class ReceiptChangeCurrencyUpgradeServiceImpl implements IUpgradeService {
	private static final Log log = LogFactory.getLog(ReceiptChangeCurrencyUpgradeServiceImpl.class);
	
	private static final String SELECT_SQL1 = "select FEntryID, fsourcebillid from t_fr_receiptchangedetail where fcurrency = 0";
	
	private static final String UPDATE_SQL1 = "UPDATE t_fr_receiptchangedetail SET fcurrency = ? where FEntryID = ?";
	
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey,
			final String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		String algoKey = "ReceiptChangeCurrencyUpgradeServiceImpl";
		
		Set<Long> srcIds = new HashSet<>();
		Map<Long,Long> srcIdCurMap = new HashMap<>();
		Map<Long,Long> idSrcIdMap = new HashMap<>();
		try (final DataSet dataSet = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"),
				SELECT_SQL1)) {
			if (dataSet.hasNext()) {
				for (Row row : dataSet) {
					Long entryId = row.getLong("FEntryID");
					String srcIdStr = row.getString("fsourcebillid");
					// Empty and "0" source ids are skipped; a non-numeric value would make
					// Long.valueOf throw, and since this loop is outside any try, the exception
					// would leave the method.
					if(StringUtils.isNotEmpty(srcIdStr)&&!StringUtils.equals(srcIdStr, "0")) {
						srcIds.add(Long.valueOf(srcIdStr));
						// Several entries can share one source bill, so the set deduplicates the
						// lookup while the map keeps one pair per entry.
						idSrcIdMap.put(entryId, Long.valueOf(srcIdStr));
					}
				}
			}
		}
		if(!srcIds.isEmpty()) {
			Long[] selectParam = srcIds.toArray(new Long[0]);
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select fid,fcurrencyfield from t_fr_glrpaybill where", new Object[0]);
			sqlBuilder.appendIn("fid", selectParam);
			try (final DataSet dataSet = DB.queryDataSet(algoKey + "_2", DBRoute.of("fi"), sqlBuilder)) {
				if (dataSet.hasNext()) {
					for (Row row : dataSet) {
						Long fid = row.getLong("fid");
						Long curId = row.getLong("fcurrencyfield");//币别字段
						srcIdCurMap.put(fid, curId);
					}
				}
			}
		}

		// The update runs only if at least one source bill was found; otherwise the result is
		// returned exactly as it was constructed.
		if(!srcIdCurMap.isEmpty()) {
			try (TXHandle txHandle = TX.requiresNew("t_fr_receiptchangedetail_currency_updata")) {
				try {
					log.info("开始更新收款信息变更单币别， srcIdCurMap.size = " + srcIdCurMap.size());
					List<Object[]> updateParams = new ArrayList<>(10);
					for(Map.Entry<Long, Long> entry:idSrcIdMap.entrySet()) {
						Long value = entry.getValue();
						// Entries whose source bill was not returned, or has a null currency, get
						// no update row.
						if(srcIdCurMap.get(value)!=null) {
							updateParams.add(new Object[] {srcIdCurMap.get(value),entry.getKey()});
						}
						// Batches are flushed at 999 rows; for example, 2500 matching entries go
						// out as 999, 999, and then the remaining 502 after the loop.
						if(updateParams.size()>=999) {
							DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL1, updateParams);
							updateParams.clear();
						}
					}
					if (!updateParams.isEmpty()) {
						DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL1, updateParams);
						updateParams.clear();
					}
					result.setSuccess(true);
					log.info("更新收款信息变更单币别成功。");
				} catch (Throwable e) {
					log.info("更新收款信息变更单币别失败。");
					// All batches share this transaction, so a failure also undoes batches already
					// flushed; the exception itself is not logged.
					txHandle.markRollback();
					result.setSuccess(false);
				}
			}
		}
		
		return result;
	}

}
