/*
 * Stand-in back end (see Backend): the three requests of init (InitController): init, function switches and the
 * game's config that becomes AccountInfo.
 */
package stubs.backend;

import static stubs.backend.Backend.json;

final class InitRoutes {
    private InitRoutes() {
    }

    static void install(Backend backend) {
        backend.on("/openapiv2/conf-init.html", call -> json("code", 200, "message", "success",
                "result", json("env_encrypt", 0)));
        backend.on("/openapiv2/func-switch.html", call -> json("code", 200, "message", "success",
                "result", json("udid", call.param("udid"))));
        backend.on("/openapiv2/conf.html", call -> json("code", 200, "message", "success",
                "result", json()));
    }
}
