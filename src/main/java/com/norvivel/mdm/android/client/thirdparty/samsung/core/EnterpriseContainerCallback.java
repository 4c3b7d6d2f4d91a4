/*
 * Abstract callback whose updateStatus receives an integer status code and a Bundle of extras.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.core;

import android.os.Bundle;

public abstract class EnterpriseContainerCallback
{
    public abstract void updateStatus(int i, Bundle bundle);
}
