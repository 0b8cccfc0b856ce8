/*
 * A BoxDevice subtype that adds no state or behavior of its own.
 */
package com.quavinor.digicode.install.data;

import java.io.Serializable;

/**
 *
 * Device class
 *
 */

public class VirtualBoxDevice extends BoxDevice implements Serializable {

    public VirtualBoxDevice(){
        super();
    }

}
