/*
 * Exposes MainActivity's sharedPrefHelper as a mutable property reference bound to one activity
 * instance, so reflective get and set go through that receiver.
 */
package com.alnoren.primebrowser.ui.activities

import com.alnoren.primebrowser.helpers.SharedPrefHelper
import kotlin.reflect.KDeclarationContainer
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection

internal class MainActivitySharedPrefHelperRef(activity: MainActivity): MutablePropertyReference0(activity) {
    public override fun get(): Any?{
        return (receiver as MainActivity).sharedPrefHelper
    }

    public override fun set(value: Any?){
        (receiver as MainActivity).sharedPrefHelper = value as SharedPrefHelper
    }

    public override val name: String
        get() = "sharedPrefHelper"

    public override fun getOwner(): KDeclarationContainer{
        return Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    }

    /**
     * Names the property's getter in JVM descriptor form.
     */
    public override fun getSignature(): String{
        return "getSharedPrefHelper()Lcom/alnoren/primebrowser/helpers/SharedPrefHelper;"
    }
}
