/*
 * Runs GLPayBillRefundRenoteAmtUpgradeServiceImpl on a fresh schema that holds three pay bills,
 * their plans, their refund and renote write-back rows, and the agent-pay and payment bills those
 * rows lead to. It then checks the frecid each write-back row gets and the refund and renote
 * totals each plan gets. The tests cover full runs, reruns over partly linked data, runs limited
 * to listed bill numbers, and a run whose plan update the database refuses.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class GLPayBillRefundRenoteAmtUpgradeServiceImplTest extends DatabaseTest {

    private static final String WRITE_BACK_RECIDS = "select fdetailid, frecid from t_fr_glrpayplanwriteback order by 1";

    private static final String PLAN_AMOUNTS = "select fentryid, frefundamt, frenoteamt from t_fr_glrpayplan order by 1";

    @BeforeEach
    void refundedAndRenotedBills() throws SQLException {
        // Bills P1 and P'2 are flagged, P3 is not. Refund rows lead to agent-pay entries, renote
        // rows of P1 to an entry of a payment bill.
        exec("insert into t_fr_glrpaybill (fid, fbillno, frefundornote) values (1, 'P1', '1'), (2, 'P''2', '1'), (3, 'P3', '0');"
                + "insert into t_fr_glrpayplan (fentryid, fid) values (11, 1), (21, 2), (31, 3);"
                + "insert into t_fr_glrpayplanwriteback (fdetailid, fentryid, foperate, famount, ftargetentryid) values"
                + " (1, 11, 'refund', 40, 7001), (2, 11, 'renote', 30, 8001), (3, 11, 'renote', 20, 8001),"
                + " (4, 21, 'refund', 5, 7002), (5, 31, 'refund', 9, 7003);"
                + "insert into t_cas_agentpaybill values (900, 'P1'), (902, 'P''2'), (903, 'P3');"
                + "insert into t_cas_agentpaybillentry (fentryid, fid) values (7001, 900), (7002, 902), (7003, 903);"
                + "insert into t_cas_agentpaybillentry_e values (7001, 5001), (7002, 5002), (7003, 5003);"
                + "insert into t_cas_paymentbill values (950, 1);"
                + "insert into t_cas_paymentbillentry (fentryid, fid) values (8001, 950);"
                + "insert into t_cas_paymentbill_e values (950, 6001)");
    }

    @Test
    void upgradeRepairsEveryFlaggedBill() throws SQLException {
        UpgradeResult result = new GLPayBillRefundRenoteAmtUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertTrue(result.isSuccess());
        // Refund row 1 follows entry 7001 to 5001, and row 4 follows entry 7002 to 5002; renote
        // rows 2 and 3 follow entry 8001 to payment bill 950 and so to 6001; row 5 belongs to
        // unflagged P3 and stays 0.
        assertEquals("1 5001, 2 6001, 3 6001, 4 5002, 5 0", query(WRITE_BACK_RECIDS));
        // Plan 11 totals its refund of 40 and its renotes of 30 + 20 = 50; plan 31 keeps zeros
        // because its bill is not flagged.
        assertEquals("11 40 50, 21 5 0, 31 0 0", query(PLAN_AMOUNTS));
    }

    @Test
    void totalsKeepTheAmountsOfRowsAlreadyLinkedAlsoOnARerun() throws SQLException {
        // Starts with row 2 already linked and its 30 already counted in plan 11's renote total.
        exec("update t_fr_glrpayplanwriteback set frecid = 6001 where fdetailid = 2;"
                + "update t_fr_glrpayplan set frenoteamt = 30 where fentryid = 11");

        new GLPayBillRefundRenoteAmtUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);
        UpgradeResult result = new GLPayBillRefundRenoteAmtUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertTrue(result.isSuccess());
        // These are the same figures as one run on fresh data, so neither the pre-linked row's 30
        // nor the second run is added on top.
        assertEquals("1 5001, 2 6001, 3 6001, 4 5002, 5 0", query(WRITE_BACK_RECIDS));
        assertEquals("11 40 50, 21 5 0, 31 0 0", query(PLAN_AMOUNTS));
    }

    @Test
    void listedBillNumbersAloneAreRepairedEvenWithAQuote() throws SQLException {
        UpgradeResult result = new GLPayBillRefundRenoteAmtUpgradeServiceImpl().updatePayPlanAndWriteBack(List.of("P'2"));

        assertTrue(result.isSuccess());
        // Only P'2's refund row 4 is linked; P1 is flagged too but not listed, so its rows and
        // plan 11 stay zero.
        assertEquals("1 0, 2 0, 3 0, 4 5002, 5 0", query(WRITE_BACK_RECIDS));
        assertEquals("11 0 0, 21 5 0, 31 0 0", query(PLAN_AMOUNTS));
    }

    @Test
    void noFlaggedBillListedIsNothingToDo() {
        UpgradeResult result = new GLPayBillRefundRenoteAmtUpgradeServiceImpl().updatePayPlanAndWriteBack(List.of("P3"));

        assertTrue(result.isSuccess());
        // P3 is listed, but its frefundornote is '0', so nothing is selected and this log comes
        // back with success.
        assertEquals("没有数据需要更新。", result.getLog());
    }

    @Test
    void aRefusedPlanUpdateRollsBackTheWriteBackRows() throws SQLException {
        refuseUpdates("t_fr_glrpayplan", "true");

        UpgradeResult result = new GLPayBillRefundRenoteAmtUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertFalse(result.isSuccess());
        // The write-back links are undone together with the refused plan update, so both updates
        // run in one transaction.
        assertEquals("1 0, 2 0, 3 0, 4 0, 5 0", query(WRITE_BACK_RECIDS));
    }
}
