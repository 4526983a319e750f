// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Empty, unlike the SDK's message with content and title.
 */
public class MiPushMessage implements Serializable {
}
