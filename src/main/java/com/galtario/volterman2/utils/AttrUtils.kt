/*
 * Singleton helpers that read theme attributes. One looks up a drawable through the AppTheme
 * style, and the other resolves an attribute's raw data from the context's theme.
 */
package com.galtario.volterman2.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import com.galtario.volterman2.R

class AttrUtils private constructor(){
    fun getImageFromAttr(imageId: Int, context: Context): Drawable {
        // The attribute is looked up in R.style.AppTheme rather than in the theme the context
        // currently applies.
        val attrsAr = context.theme.obtainStyledAttributes(R.style.AppTheme, intArrayOf(imageId))
        val resIdSearch = attrsAr.getResourceId(0, 0)
        val resultVal: Drawable = context.resources.getDrawable(resIdSearch, context.theme)
        attrsAr.recycle()
        return resultVal
    }

    fun getColorFromAttr(attrColor: Int, context: Context, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int{
        context.theme.resolveAttribute(attrColor, typedValue, resolveRefs)
        // For a color attribute with references resolved, data holds the packed ARGB value.
        return typedValue.data
    }

    companion object {
        private var instance: AttrUtils? = null
        fun getInstance(): AttrUtils{
            if(instance == null){
                instance = AttrUtils()
            }
            return instance as AttrUtils
        }
    }
}
