/*
 * Declares an application-scoped ViewModel with no state or behavior of its own.
 */
package app.pomodoro.core.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class TimerViewModel(application: Application) : AndroidViewModel(application)
