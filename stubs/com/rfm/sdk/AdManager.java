// Stand-in for an absent third-party ad SDK: the SDK itself is not part of this project and is not rebuilt.
// The code only names this class (as a class literal) to tell whether the SDK is present in the app.
package com.rfm.sdk;

public class AdManager {
}
