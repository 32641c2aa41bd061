/*
 * Checks that GLPayBillRefundRenoteUpgradeServiceImpl sets each plan's frefund and frenote flags
 * from its write-back rows and each bill's frefundornote from them, and that a refused bill update
 * undoes the plan flags.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class GLPayBillRefundRenoteUpgradeServiceImplTest extends DatabaseTest {

    private static UpgradeResult upgrade() {
        return new GLPayBillRefundRenoteUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);
    }

    @BeforeEach
    void plansWithWriteBackRows() throws SQLException {
        // 11 has a refund row, 21 a renote row and a stale refund flag, 31 rows that do not count
        exec("insert into t_fr_glrpaybill (fid) values (1), (2), (3);"
                + "insert into t_fr_glrpayplan (fentryid, fid, frefund, frenote) values"
                + " (11, 1, '0', '0'), (21, 2, '1', '1'), (31, 3, '0', '0');"
                + "insert into t_fr_glrpayplanwriteback (fdetailid, fentryid, foperate, famount, ftombstone) values"
                + " (1, 11, 'refund', 40, '0'), (2, 21, 'renote', 30, '0'),"
                + " (3, 31, 'refund', 0, '0'), (4, 31, 'renote', 9, '1')");
    }

    @Test
    void flagsAreSetAndClearedToMatchTheWriteBackRows() throws SQLException {
        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        // Plan 11 has a refund of 40; plan 21's stale refund flag is cleared and its renote flag
        // set; plan 31 stays 0 0 because its refund row is for 0 and its renote row has ftombstone
        // '1'.
        assertEquals("11 1 0, 21 0 1, 31 0 0", query("select fentryid, frefund, frenote from t_fr_glrpayplan order by 1"));
        assertEquals("1 1, 2 1, 3 0", query("select fid, frefundornote from t_fr_glrpaybill order by 1"));
    }

    @Test
    void aRefusedBillUpdateRollsBackThePlanFlags() throws SQLException {
        refuseUpdates("t_fr_glrpaybill", "true");

        UpgradeResult result = upgrade();

        assertFalse(result.isSuccess());
        // The plan flags are back as the setup made them, so plans and bills change in one
        // transaction.
        assertEquals("11 0 0, 21 1 1, 31 0 0", query("select fentryid, frefund, frenote from t_fr_glrpayplan order by 1"));
    }
}
