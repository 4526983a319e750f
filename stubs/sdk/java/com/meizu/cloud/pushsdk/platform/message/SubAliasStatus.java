// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
}
