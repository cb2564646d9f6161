// Stand-in for Firebase Remote Config's settings (com.google.firebase:firebase-config): no package
// registry here serves it; the Remote Config stand-in has no server, so there is nothing to set.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {

    class Builder {
        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings()
    }
}
