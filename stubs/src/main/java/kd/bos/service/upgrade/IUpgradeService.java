/*
 * Stand-in for the host platform's IUpgradeService: a service that the host runs before the SQL
 * of an upgrade.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
