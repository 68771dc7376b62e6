/*
 * Declares no members; both dismiss click listeners hold a field of this type.
 */
package org.torvodor.advertisement;

public class NativeAdsDialog {
}
