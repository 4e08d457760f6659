/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package vn.pelsabex.sdk.manager;

public class BillingCache {
}
