/*
 * Checks that ReceiptChangeCurrencyUpgradeServiceImpl fills fcurrency on receipt change rows that
 * have none, using the fcurrencyfield of the pay bill whose id their second column holds as text.
 * It also checks that a refused row undoes every batch.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class ReceiptChangeCurrencyUpgradeServiceImplTest extends DatabaseTest {

    private static UpgradeResult upgrade() {
        return new ReceiptChangeCurrencyUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);
    }

    @Test
    void rowsWithoutCurrencyGetTheirSourcePayBillsCurrency() throws SQLException {
        exec("insert into t_fr_glrpaybill (fid, fcurrencyfield) values (1, 101), (2, 102);"
                + "insert into t_fr_receiptchangedetail values (1, '1', 0), (2, '1', 0), (3, '0', 0), (4, '99', 0), (5, '2', 7)");

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        // Rows 1 and 2 point at bill 1 and get 101; rows 3 and 4 point at no bill and stay 0; row
        // 5 already has 7 and keeps it.
        assertEquals("1 101, 2 101, 3 0, 4 0, 5 7", query("select fentryid, fcurrency from t_fr_receiptchangedetail order by 1"));
    }

    @Test
    void noSourcePayBillFoundIsNothingToDo() throws SQLException {
        exec("insert into t_fr_receiptchangedetail values (1, '99', 0)");

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        // The log is left null, not set to a message.
        assertNull(result.getLog());
    }

    @Test
    void aRefusedUpdateRollsBackTheBatchesBeforeIt() throws SQLException {
        exec("insert into t_fr_glrpaybill (fid, fcurrencyfield) values (1, 101);"
                + "insert into t_fr_receiptchangedetail select n, '1', 0 from generate_series(1, 1000) n");
        // the 1000th row is refused, after a first batch of 999 has gone out
        refuseUpdates("t_fr_receiptchangedetail",
                "(select count(*) from t_fr_receiptchangedetail where fcurrency <> 0) >= 999");

        UpgradeResult result = upgrade();

        assertFalse(result.isSuccess());
        // No row keeps a currency, so the first batch of 999 is undone along with the refused row,
        // which means all batches share one transaction.
        assertEquals("0", query("select count(*) from t_fr_receiptchangedetail where fcurrency <> 0"));
    }
}
