/*
 * Fetches VPN configurations and the server list over HTTP with Fuel, parses each JSON body with
 * Gson into a response type, and returns the result as an RxJava 3 Single. Each method builds its
 * request from a relative path and attaches an anonymous deserializer. It then adapts Fuel's
 * reactive result with toV3Single. The calls are independent and share no state.
 */
package com.app.adTranquilityPro.vpn.api

import com.app.adTranquilityPro.app.extensions.toV3Single
import com.app.adTranquilityPro.vpn.api.request.VpnConfigRequest
import com.app.adTranquilityPro.vpn.api.response.VpnConfigsResponse
import com.app.adTranquilityPro.vpn.api.response.VpnServerListResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.rx.rxResponseObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Single
import java.io.Reader

class RestVpnApi(
    private val gson: Gson
) : VpnApi {
    /**
     * Requests configs with no server filter. The TypeToken gives Gson the full type of the
     * response.
     */
    override fun getVpnConfigs(): Single<VpnConfigsResponse> {
        return "/api/v1/users/vpn"
            .httpGet()
            .rxResponseObject(object : ResponseDeserializable<VpnConfigsResponse> {
                override fun deserialize(reader: Reader): VpnConfigsResponse {
                    return Gson().fromJson<VpnConfigsResponse>(
                        reader,
                        object : TypeToken<VpnConfigsResponse>() {}.type
                    )
                }
            }).toV3Single()
    }

    override fun getVpnServerList(): Single<VpnServerListResponse> {
        // Asks for only the first page of at most 100 servers, so any servers past that are not
        // returned.
        return "/api/v1/users/servers?page=1&limit=100"
            .httpGet()
            .rxResponseObject(object : ResponseDeserializable<VpnServerListResponse> {
                override fun deserialize(reader: Reader): VpnServerListResponse {
                    return Gson().fromJson<VpnServerListResponse>(
                        reader,
                        object : TypeToken<VpnServerListResponse>() {}.type
                    )
                }
            }).toV3Single()
    }

    override fun getSelectedVpnConfigs(request: VpnConfigRequest): Single<VpnConfigsResponse> {
        // Only the first entry of serverIds is sent; an empty list throws
        // IndexOutOfBoundsException before any request is made. For serverIds ["a","b"], the query
        // becomes serverId=a.
        return "/api/v1/users/vpn?serverId=${request.serverIds.get(0)}"
            .httpGet()
            .appendHeader("Content-type", "application/json")
            .rxResponseObject(object : ResponseDeserializable<VpnConfigsResponse> {
                override fun deserialize(reader: Reader): VpnConfigsResponse {
                    return Gson().fromJson<VpnConfigsResponse>(
                        reader,
                        object : TypeToken<VpnConfigsResponse>() {}.type
                    )
                }
            }).toV3Single()
    }
}
