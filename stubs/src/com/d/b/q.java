// Stands in for Picasso 2.5.2's MemoryPolicy under its obfuscated name; hands on to com.squareup.picasso.MemoryPolicy.
package com.d.b;

import com.squareup.picasso.MemoryPolicy;

public enum q {
    NO_CACHE(MemoryPolicy.NO_CACHE);

    final MemoryPolicy policy;

    q(MemoryPolicy policy) {
        this.policy = policy;
    }
}
