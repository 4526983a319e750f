// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.tencent.imsdk;

/**
 * Lacks the SDK's Invalid value.
 */
public enum TIMConversationType { C2C, Group, System }
