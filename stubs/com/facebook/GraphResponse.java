// Stand-in for the Facebook SDK (com.facebook.android:facebook-core), not served here: a Graph API response.
package com.facebook;

public class GraphResponse {
}
