/*
 * Pairs two restriction sets created with fixed starting modes, allow-to-connect as All and
 * disable as None; getters hand out the live sets so callers can read them or parse new values
 * into them.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

class AppRestrictionConfiguration
{
    private final AppRestrictionSet allowtoConnect;
    private final AppRestrictionSet disable;

    public AppRestrictionConfiguration()
    {
        allowtoConnect = new AppRestrictionSet(AppRestrictionSet.Mode.All);
        disable = new AppRestrictionSet(AppRestrictionSet.Mode.None);
    }

    public AppRestrictionSet getAllowtoConnect() {
        return allowtoConnect;
    }

    public AppRestrictionSet getDisable() {
        return disable;
    }
}
