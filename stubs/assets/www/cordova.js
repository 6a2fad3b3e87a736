/*
 * Stand-in for Cordova 1.x's JavaScript half (no registry serves it): the page calls a plugin
 * with cordova.exec, over the window.cordovaBridge interface that DroidGap adds to the WebView.
 * Result status: 0 NO_RESULT, 1 OK, else an error (PluginResult.Status's ordinals).
 */
var cordova = {
    callbacks: {},
    callbackId: 0,

    exec: function (success, fail, service, action, args) {
        var id = service + cordova.callbackId++;
        cordova.callbacks[id] = { success: success, fail: fail };
        cordova.callback(id, JSON.parse(cordovaBridge.exec(service, action, id, JSON.stringify(args || []))));
    },

    /* Hands a result to the callbacks of that id; Plugin.success calls it too. */
    callback: function (id, result) {
        var callbacks = cordova.callbacks[id];
        if (!callbacks || result.status === 0)
            return;
        if (!result.keepCallback)
            delete cordova.callbacks[id];
        var callback = result.status === 1 ? callbacks.success : callbacks.fail;
        if (callback)
            callback(result.message);
    }
};
