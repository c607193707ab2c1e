package com.brivafen.parent

import android.app.Application
import com.brivafen.common.di.ServiceLocator

class ParentApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
    }
}
