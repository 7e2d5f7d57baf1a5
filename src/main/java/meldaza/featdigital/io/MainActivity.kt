package meldaza.featdigital.io

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
