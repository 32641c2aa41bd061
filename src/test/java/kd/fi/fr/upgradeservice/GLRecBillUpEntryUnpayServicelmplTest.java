/*
 * Checks that GLRecBillUpEntryUnpayServicelmpl sets funpayamt to frecamount on settle entries
 * whose customer or supplier is internal. It also checks that the customer and supplier updates
 * succeed or fail apart, each reported in the log.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class GLRecBillUpEntryUnpayServicelmplTest extends DatabaseTest {

    private static UpgradeResult upgrade() {
        return new GLRecBillUpEntryUnpayServicelmpl().beforeExecuteSqlWithResult(null, null, null, null);
    }

    @BeforeEach
    void internalAndExternalPayers() throws SQLException {
        // Customer 501 and supplier 601 are the internal ones, marked '1'; 502 and 602 have '0'.
        exec("insert into T_BD_Customer values (501, '1'), (502, '0');"
                + "insert into T_BD_Supplier values (601, '1'), (602, '0')");
    }

    @Test
    void entriesOfInternalPayersGetTheirReceivedAmountUnpaid() throws SQLException {
        exec("insert into t_fr_glrrecsettleentry (fdetailid, fpayertype, fcustomer, fsupplier, frecamount, fpaidamt) values"
                + " (1, 'bd_customer', 501, 0, 10, 0), (2, 'bd_customer', 502, 0, 20, 0),"
                + " (3, 'bd_supplier', 0, 601, 30, 0), (4, 'bd_supplier', 0, 602, 40, 0),"
                + " (5, 'bd_customer', 501, 0, 50, 5)");

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        // Entries 1 and 3 have internal payers and nothing paid, so they get their 10 and 30;
        // entry 5 has 5 already paid and stays 0, as do the external entries 2 and 4.
        assertEquals("1 10, 2 0, 3 30, 4 0, 5 0", query("select fdetailid, funpayamt from t_fr_glrrecsettleentry order by 1"));
    }

    @Test
    void noEntryOfAnInternalPayerIsNothingToDo() throws SQLException {
        exec("insert into t_fr_glrrecsettleentry (fdetailid, fpayertype, fcustomer, frecamount) values (1, 'bd_customer', 502, 10)");

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        // The log is an empty string, not null.
        assertEquals("", result.getLog());
        assertEquals("1 0", query("select fdetailid, funpayamt from t_fr_glrrecsettleentry"));
    }

    @Test
    void aRefusedCustomerUpdateIsRolledBackAndTheSupplierUpdateStillRuns() throws SQLException {
        exec("insert into t_fr_glrrecsettleentry (fdetailid, fpayertype, fcustomer, fsupplier, frecamount) values"
                + " (1, 'bd_customer', 501, 0, 10), (2, 'bd_supplier', 0, 601, 30)");
        // Only updates of customer rows are refused, because the supplier entry has fcustomer 0.
        refuseUpdates("t_fr_glrrecsettleentry", "new.fcustomer <> 0");

        UpgradeResult result = upgrade();

        assertFalse(result.isSuccess());
        assertEquals("总账收款报账单【内部客户】未协同付款金额更新失败。--总账收款报账单【内部供应商】未协同付款金额更新成功。", result.getLog());
        assertTrue(result.getErrorInfo().contains("refused by test"), result.getErrorInfo());
        // Entry 2 keeps its 30 after the customer update was rolled back, so the two updates run
        // in separate transactions.
        assertEquals("1 0, 2 30", query("select fdetailid, funpayamt from t_fr_glrrecsettleentry order by 1"));
    }
}
