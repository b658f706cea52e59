// Stand-in for an outside class that cannot be had: the service keeps the JSON it receives.
package id.flutter.flutter_background_service

import org.json.JSONObject

class BackgroundService {
    @JvmField
    var received: JSONObject? = null

    companion object {
        @JvmStatic
        fun a(service: BackgroundService, json: JSONObject) {
            service.received = json
        }
    }
}
