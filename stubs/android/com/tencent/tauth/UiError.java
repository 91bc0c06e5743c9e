/* Stand-in for the QQ SDK's UiError: the app names the type only. */
package com.tencent.tauth;

public class UiError {
}
