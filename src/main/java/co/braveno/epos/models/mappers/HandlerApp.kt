/*
 * Lists the handler apps a request can be addressed to. Each entry pairs a package name with the
 * activity class name used to build its component, plus an integer priority. Priorities are
 * distinct and fall from 7 to 0 in declaration order. Several packages share one activity name, so
 * entries differ mainly by package.
 */
package co.braveno.epos.models.mappers

internal enum class HandlerApp(
    val priority: Int,
    val packageName: String,
    val componentName: String,
) {
    PAY_APP_V3(
        priority = 7,
        packageName = "com.teya.terminal",
        componentName = "com.teya.terminal.MainActivity"
    ),
    PAY_APP_V3_UAT(
        priority = 6,
        packageName = "com.teya.terminal.uat",
        componentName = "com.teya.terminal.MainActivity"
    ),
    PAY_APP_V3_OPTIMIZED(
        priority = 5,
        packageName = "com.teya.terminal.optimized",
        componentName = "com.teya.terminal.MainActivity"
    ),
    PAY_APP_V3_DEBUG(
        priority = 4,
        packageName = "com.teya.terminal.debug",
        componentName = "com.teya.terminal.MainActivity"
    ),
    /**
     * V2 handlers are matched by taking this package name as a prefix, so the UAT and debug
     * entries below must keep names that start with it.
     */
    PAY_APP_V2(
        priority = 3,
        packageName = "sk.co.braveno.posapp",
        componentName = "sk.co.braveno.posapp.activity.FragmentHostActivity"
    ),
    PAY_APP_V2_UAT(
        priority = 2,
        packageName = "sk.co.braveno.posapp.uat",
        componentName = "sk.co.braveno.posapp.activity.FragmentHostActivity"
    ),
    PAY_APP_V2_DEBUG(
        priority = 1,
        packageName = "sk.co.braveno.posapp.debug",
        componentName = "sk.co.braveno.posapp.activity.FragmentHostActivity"
    ),
    INTERNAL_MOCKED_APP(
        priority = 0,
        packageName = "co.braveno.mockterminalapp",
        componentName = "co.braveno.mockterminalapp.MockAppActivity"
    )
    ;
}
