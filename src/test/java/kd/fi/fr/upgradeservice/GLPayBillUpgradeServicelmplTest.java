/*
 * Checks how GLPayBillUpgradeServicelmpl fills the payment status, one of the codes A to D, for
 * plans whose fplanbillstatus is blank and for their bills, using the pay, locked, unlocked and
 * settled amounts. It also covers the log when there is nothing to do, and a refused update of
 * either table, which the result reports with the database's message.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class GLPayBillUpgradeServicelmplTest extends DatabaseTest {

    private static UpgradeResult upgrade() {
        return new GLPayBillUpgradeServicelmpl().beforeExecuteSqlWithResult(null, null, null, null);
    }

    @Test
    void blankPlansAndTheirBillsGetPayStatusFromTheBlankPlansAlone() throws SQLException {
        exec("insert into t_fr_glrpaybill (fid) values (1);"
                + "insert into t_fr_glrpayplan (fentryid, fid, fplanbillstatus, fpayamount, fsettledamt) values"
                + " (11, 1, ' ', 100, 100), (12, 1, 'B', 100, 0)");

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        // Plan 11 is blank and fully settled, 100 of 100, so it becomes D; plan 12 already had B
        // and is left as it was.
        assertEquals("11 D, 12 B", query("select fentryid, fplanbillstatus from t_fr_glrpayplan order by 1"));
        // The bill takes D from plan 11 alone; plan 12's unsettled 100 does not count.
        assertEquals("1 D", query("select fid, fbillstatus from t_fr_glrpaybill"));
    }

    @Test
    void planAndBillRulesGiveEachStatus() throws SQLException {
        // Plans inserted without fplanbillstatus start blank, and each bill starts at X so that a
        // bill the rules leave alone shows up.
        exec("insert into t_fr_glrpaybill (fid, fbillstatus) values (1, 'X'), (2, 'X'), (3, 'X'), (4, 'X'), (5, 'X');"
                + "insert into t_fr_glrpayplan (fentryid, fid, fpayamount, flockedamt, funlockamt, fsettledamt) values"
                + " (11, 1, 100, 0, 0, 100), (21, 2, 100, 0, 0, 30), (31, 3, 100, 100, 0, 0),"
                + " (41, 4, 100, 0, 100, 0), (51, 5, 100, 150, 0, 0)");

        upgrade();

        // paid, partly paid, waiting, not paid as unlocked, not paid as no rule matched
        assertEquals("11 D, 21 C, 31 B, 41 A, 51 A", query("select fentryid, fplanbillstatus from t_fr_glrpayplan order by 1"));
        // a bill with nothing locked nor settled, or more locked than it pays, keeps its status
        assertEquals("1 D, 2 C, 3 B, 4 X, 5 X", query("select fid, fbillstatus from t_fr_glrpaybill order by 1"));
    }

    @Test
    void noBlankPlanIsNothingToDo() throws SQLException {
        exec("insert into t_fr_glrpayplan (fentryid, fid, fplanbillstatus) values (11, 1, 'B')");

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        // Plan 11 already has B, so no plan is blank and the service only logs this message.
        assertEquals("总账付款报账单的付款状态无需更新。", result.getLog());
        assertEquals("11 B", query("select fentryid, fplanbillstatus from t_fr_glrpayplan"));
    }

    @Test
    void aRefusedPlanUpdateIsRolledBackAndReported() throws SQLException {
        exec("insert into t_fr_glrpaybill (fid) values (1);"
                + "insert into t_fr_glrpayplan (fentryid, fid, fpayamount, fsettledamt) values (11, 1, 100, 100)");
        refuseUpdates("t_fr_glrpayplan", "true");

        UpgradeResult result = upgrade();

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("refused by test"), result.getErrorInfo());
        // Both the plan and the bill keep their blank status.
        assertEquals("11  ", query("select fentryid, fplanbillstatus from t_fr_glrpayplan"));
        assertEquals("1  ", query("select fid, fbillstatus from t_fr_glrpaybill"));
    }

    @Test
    void aRefusedBillUpdateIsRolledBackAndReported() throws SQLException {
        exec("insert into t_fr_glrpaybill (fid) values (1);"
                + "insert into t_fr_glrpayplan (fentryid, fid, fpayamount, fsettledamt) values (11, 1, 100, 100)");
        refuseUpdates("t_fr_glrpaybill", "true");

        UpgradeResult result = upgrade();

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("refused by test"), result.getErrorInfo());
        // The plan keeps its D even though the bill update failed, so the plan update is committed
        // before the bill update runs.
        assertEquals("11 D", query("select fentryid, fplanbillstatus from t_fr_glrpayplan"));
        assertEquals("1  ", query("select fid, fbillstatus from t_fr_glrpaybill"));
    }
}
