package app.torverel.android

import android.app.Application
import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class TorverelViewModel(application: Application):AndroidViewModel(application){
    internal lateinit var client:TorverelClient
    internal val mutable=MutableStateFlow(TorverelState())
    val state:StateFlow<TorverelState> = mutable.asStateFlow()
    internal val sectionJobs=mutableMapOf<String,Job>()
    internal val sectionReads=mutableMapOf<String,suspend () -> Unit>()
    internal var eventRequest=0L
    private var mediaViewerRequest=0L
    fun shareMedia(media:TorverelMedia){
        act{
            val eventId=requireNotNull(mutable.value.selected).id
            val candidate=JSONArray().put(io{client.get("/events/$eventId/media/${media.id}")}.getJSONObject("media")).media().first()
            val url=candidate.downloadUrl?:candidate.url?:error(getApplication<Application>().getString(R.string.event_el_archivo_todavia_no_esta_disponible))
            val context=getApplication<Application>()
            // Downloads the media into the "shared" cache directory, dropping cached files older than a day.
            val uri=io{
                val directory=File(context.cacheDir,"shared").apply{mkdirs()}
                // Files older than 86_400_000 ms (24 hours) are removed before each new download.
                directory.listFiles()?.filter{System.currentTimeMillis()-it.lastModified()>86_400_000}?.forEach{it.delete()}
                // Unknown or blank MIME types are saved with a jpg extension.
                val extension=when(candidate.mimeType){"image/jpeg"->"jpg";"image/png"->"png";"image/webp"->"webp";"video/mp4"->"mp4";"video/webm"->"webm";"video/quicktime"->"mov";else->"jpg"}
                // Keeping only letters, digits and '-' stops the id from adding path separators,
                // and the same id always reuses the same file.
                val file=File(directory,"torverel-${candidate.id.filter{it.isLetterOrDigit()||it=='-'}}.$extension")
                val connection=(URL(url).openConnection() as HttpURLConnection).apply{connectTimeout=10_000;readTimeout=60_000}
                try{
                    val status=connection.responseCode
                    require(status in 200..299){getApplication<Application>().getString(R.string.event_no_se_puede_descargar_el_archivo_para_compartir)}
                    connection.inputStream.use{stream->file.outputStream().use{output->
                        val buffer=ByteArray(65_536);var total=0L;var read=stream.read(buffer)
                        // Aborts once more than 104_857_600 bytes (100 MiB) have arrived; the
                        // catch below deletes the partial file.
                        while(read>=0){total+=read.toLong();if(total>104_857_600)throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_el_archivo_es_demasiado_grande_para_compartir));output.write(buffer,0,read);read=stream.read(buffer)}
                    }}; file
                }catch(error:Exception){file.delete();throw error}finally{connection.disconnect()}
            }.let{FileProvider.getUriForFile(context,"app.torverel.dev.sharing",it)}
            // A blank MIME type falls back to "video/mp4" for videos, otherwise "image/jpeg".
            val intent=Intent(Intent.ACTION_SEND).setType(candidate.mimeType.takeIf{it.isNotBlank()}?:if(candidate.type=="video")"video/mp4" else "image/jpeg").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting clipData lets the read grant reach whichever app is picked in the chooser.
            intent.clipData=ClipData.newRawUri(getApplication<Application>().getString(R.string.app_name),uri)
            context.startActivity(Intent.createChooser(intent,getApplication<Application>().getString(R.string.event_compartir_recuerdo)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    fun openMediaViewer(mediaId:String){
        val snapshot=mutable.value
        // Ignored while busy or while a viewer read is already running.
        if(snapshot.busy||sectionJobs.containsKey("media-viewer"))return
        val media=snapshot.media.firstOrNull{it.id==mediaId}
            ?: snapshot.retentionMedia.firstOrNull{it.id==mediaId}
            ?: snapshot.duplicateMedia[mediaId]
            ?: return
        cancelMediaViewerRead()
        // The revision bump makes each open a distinct state, even for the same media.
        mutable.update{it.copy(viewingMedia=media,mediaViewerRevision=it.mediaViewerRevision+1)}
        retryMediaViewer()
    }

    fun retryMediaViewer(){
        val viewing=mutable.value.viewingMedia?:return
        val eventId=mutable.value.selected?.id?:return
        if(mutable.value.busy||sectionJobs.containsKey("media-viewer"))return
        // Both tokens are captured now and compared when the read finishes.
        val token=++mediaViewerRequest
        val requestToken=eventRequest
        localRead("media-viewer"){
            val refreshed=JSONArray().put(io{client.get("/events/$eventId/media/${viewing.id}")}.getJSONObject("media"))
                .media().first()
            require(refreshed.url!=null){getApplication<Application>().getString(R.string.event_el_archivo_todavia_no_esta_disponible_2)}
            // The result is dropped if a newer viewer read started, the event request changed, or
            // a different event or media is now shown.
            if(token==mediaViewerRequest&&requestToken==eventRequest&&mutable.value.selected?.id==eventId&&mutable.value.viewingMedia?.id==viewing.id)
                mutable.update{it.copy(viewingMedia=refreshed,mediaViewerRevision=it.mediaViewerRevision+1)}
        }
    }

    private fun cancelMediaViewerRead(){
        sectionJobs.remove("media-viewer")?.cancel()
        sectionReads.remove("media-viewer")
        mutable.update{it.copy(sectionLoading=it.sectionLoading-"media-viewer",sectionErrors=it.sectionErrors-"media-viewer")}
    }

}
