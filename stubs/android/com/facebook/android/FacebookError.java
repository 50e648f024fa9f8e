// Stand-in for the Facebook sign-in service (com.facebook.android); see README.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
