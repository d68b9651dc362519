/*
 * Koin definition that builds a RestVpnApi with the Gson resolved from the scope, ignoring the
 * definition parameters.
 */
package com.app.adTranquilityPro.vpn.di

import com.app.adTranquilityPro.vpn.api.RestVpnApi
import com.app.adTranquilityPro.vpn.api.VpnApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val vpnApiFactory: Scope.(DefinitionParameters) -> VpnApi =
    { RestVpnApi(gson = get()) }
