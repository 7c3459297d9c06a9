package org.nortador.soundrecorder.permissions.foundation

/**
 * An autoreleased NSString holding [value], made with stringWithUTF8String:.
 */
public class NSString(value: String) : NSObject(
    Foundation.INSTANCE.objc_msgSend(
        Foundation.INSTANCE.objc_getClass("NSString"),
        Foundation.INSTANCE.sel_registerName("stringWithUTF8String:"),
        value
    ) ?: error("NSString could not be created")
)
