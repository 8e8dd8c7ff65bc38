package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
  private val client = TorverelClient(application)
  private val mutable = MutableStateFlow(TorverelState())

    val state: StateFlow<TorverelState> = mutable

  // Stores the message template on the selected event and shows a confirmation message.
  fun saveMessageTemplate(template: String) = act {
    val event = requireNotNull(mutable.value.selected)
    // Checked before the PATCH, so an over-long template is never sent. String.length counts
    // UTF-16 units, so characters outside the BMP count twice.
    require(template.length <= 2000) {
      getApplication<Application>().getString(R.string.event_la_plantilla_supera_los_2000_caracteres)
    }
    val json = io {
      client.patch(
          "/events/${event.id}",
          JSONObject().put("messageTemplate", template),
      )
    }
    // Replaces the selection with the server's returned event, keeping the role from the locally
    // selected event.
    mutable.update {
      it.copy(
          selected = json.getJSONObject("event").event(event.role),
          message =
              getApplication<Application>()
                  .getString(R.string.event_plantilla_guardada_los_mensajes_preparados_conservan_su_texto),
      )
    }
  }

}
