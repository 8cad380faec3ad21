/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): content to share.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
