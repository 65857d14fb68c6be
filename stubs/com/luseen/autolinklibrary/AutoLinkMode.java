// Stand-in for the AutoLinkTextView library's AutoLinkMode: the kinds of link it finds.
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    MODE_URL
}
