/*
 * Stand-in for the host platform's part in an upgrade: creates the upgrade service whose class
 * name is the first argument and calls beforeExecuteSqlWithResult, as the host does before its
 * upgrade SQL. Bill numbers after GLPayBillRefundRenoteAmtUpgradeServiceImpl go to its
 * updatePayPlanAndWriteBack instead. Prints the result, and exits with 1 when it is a failure.
 */
package kd.bos.service.upgrade;

import java.util.List;

import kd.fi.fr.upgradeservice.GLPayBillRefundRenoteAmtUpgradeServiceImpl;

public class UpgradeRunner {

    public static void main(String[] args) throws ReflectiveOperationException {
        IUpgradeService service = (IUpgradeService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        UpgradeResult result;
        if (args.length > 1 && service instanceof GLPayBillRefundRenoteAmtUpgradeServiceImpl amtService) {
            result = amtService.updatePayPlanAndWriteBack(List.of(args).subList(1, args.length));
        } else {
            result = service.beforeExecuteSqlWithResult(null, null, null, null);
        }
        System.out.println("success: " + result.isSuccess());
        System.out.println("log: " + result.getLog());
        System.out.println("errorInfo: " + result.getErrorInfo());
        if (!result.isSuccess()) {
            System.exit(1);
        }
    }
}
