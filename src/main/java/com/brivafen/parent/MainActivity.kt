package com.brivafen.parent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.parent.navigation.ParentNavHost

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(typography = SnTypography.typography) {
                ParentNavHost()
            }
        }
    }
}
