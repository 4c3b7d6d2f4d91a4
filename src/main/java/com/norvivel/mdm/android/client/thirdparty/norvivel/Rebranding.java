/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.norvivel.mdm.android.client.thirdparty.norvivel;

class Rebranding {}
