/*
 * Jackson module named "gap rest" that reports version 0.0.1, with no snapshot, group or artifact.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.Version
import com.fasterxml.jackson.databind.module.SimpleModule

class GapModule : SimpleModule() {
    val version: Version = Version(0, 0, 1, null, null, null)
    override fun getModuleName(): String? {
        return "gap rest"
    }

    override fun version(): Version? {
        return version
    }
}
