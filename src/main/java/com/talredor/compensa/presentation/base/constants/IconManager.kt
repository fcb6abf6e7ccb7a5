/*
 * Returns two fixed drawable resource ids, one from each getter, with no other logic.
 */
package com.talredor.compensa.presentation.base.constants

import com.talredor.compensa.R

object IconManager {
    fun getMainIconResource(): Int {
        return R.drawable.icono_grande
    }

    fun getSmallIconResource(): Int {
        return R.drawable.icono_small
    }
}
