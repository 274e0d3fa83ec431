/*
 * Lets the user pick the music for the activity's shared FlightVideoViewModel and plays a preview
 * of each pick. onCreate gets the view model and a MediaPlayer, and onCreateView builds the
 * toolbar, list and loading view. onActivityCreated then observes the media list and fills the
 * adapter. The list holds the fetched tracks sorted by title, followed by a None item and a Random
 * item. The check mark goes on the item whose title equals the preselected string. Tapping an item
 * stores its title and name in the view model and restarts the preview, and the player is released
 * in onDestroy.
 */
package app.music

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.LayoutHolder
import app.viewmodel.FlightVideoViewModel
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.util.Locale

/**
 * A fragment to select the music used within [FlightVideoViewModel].
 */
class MusicSelectionFragment : ToolbarFragment(), MediaPlayer.OnPreparedListener {

    private var recyclerView: RecyclerView? = null
    private var loadingStateView: LoadingStateView? = null

    /**
     * It is scoped to the activity, so other fragments of the same activity see the music chosen
     * here.
     */
    private lateinit var viewModel: FlightVideoViewModel

    /**
     * A single player serves every preview, and it is reset before each new source.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var adapter: MusicAdapter? = null

    /*
       Class functions
     */
    companion object{
        /**
         * A null selection is stored as no text and checks the localized None item. Otherwise the
         * checkmark goes to the item whose title equals the stored string.
         */
        fun newInstance(preselected: String?): MusicSelectionFragment{
            val args = Bundle()
            // This key is read back in onActivityCreated, and a null preselection is stored as
            // null.
            args.putString("text", preselected)
            return MusicSelectionFragment().apply {
                arguments = args
            }
        }
    }

    /*
       MediaPlayer
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(FlightVideoViewModel::class.java)
        // The listener is set once, so each prepareAsync later ends in onPrepared.
        mediaPlayer = MediaPlayer().apply { setOnPreparedListener(this@MusicSelectionFragment) }
    }

    /**
     * Playback starts only after asynchronous preparation has finished.
     */
    override fun onPrepared(player: MediaPlayer?) { player?.start() }

    private fun playPreview(music: MediaValue?){
        // The reset stops any running preview and returns the player to its idle state so
        // setDataSource can be called again. It runs even for items whose URL is empty, so
        // choosing None or Random just stops playback.
        mediaPlayer?.reset()
        music?.url?.takeIf { it.isNotEmpty() }?.let {url ->
            try{
                mediaPlayer?.apply {
                    // Only failures thrown here synchronously reach the catch below. Errors that
                    // occur later during asynchronous preparation do not.
                    setDataSource(url)
                    prepareAsync()
                }
            }catch (ex: Exception){
                ex.printStackTrace()
                Toast.makeText(requireContext(),getString(R.string.unknown_error),Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The list stays hidden behind the busy indicator until the first value arrives.
        updateLoadingState(LoadingState.BUSY)
        viewModel.getMedia().observe(observerLifecycleOwner()) { musicList ->
            if(musicList.isNullOrEmpty()){
                // A null or empty list shows the error icon, whose reload action is registered in
                // updateLoadingState.
                updateLoadingState(LoadingState.ERRONEOUS_ICON)
            } else{
                // A missing argument falls back to the localized None title, so the None item gets
                // the check mark.
                val preselected = arguments?.getString("text")
                    ?: getString(R.string.videocreation_none_text) //Preselected title
                val defaultItem = MediaValue.builder()
                    .title(getString(R.string.videocreation_none_text))
                    .url("") //Nothing is selected
                    .build()
                // Its title is "Random" and its name is "random". Locale.US keeps the lowercasing
                // independent of the device locale. Its URL is empty, so selecting it plays no
                // preview.
                val randomItem = MediaValue.builder().title("Random").url("").name("Random".lowercase(Locale.US)).build()
                // For example, tracks titled Waves and Alps become Alps, Waves, None, Random. The
                // call is skipped if the view, and with it the adapter, does not exist.
                adapter?.setItems(musicList
                    .sortedBy { it.title }
                    .plus(defaultItem)
                    .plus(randomItem), preselected)
                updateLoadingState(LoadingState.IDLE)
            }
        }
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_flight_video_audio_selection, layoutInflater, viewGroup)

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = getString(R.string.videocreation_music_heading)

        recyclerView = layoutHolder.findView<RecyclerView>(R.id.recycler_view)
        // A new adapter is made for each view creation, and its callback both stores the pick and
        // starts the preview.
        adapter = MusicAdapter().apply {
            setOnSelectedListener {
                // The adapter passes the tapped item itself, so the null check only guards the
                // nullable callback type.
                if(it != null){
                    viewModel.setMusic(it.title, it.name)
                }
                playPreview(it)
            }
        }
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL,false)

        loadingStateView = layoutHolder.findView<LoadingStateView>(R.id.loading_state)

        markInsetsHandled(layoutHolder.view)
        return layoutHolder.view
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
    }

    /**
     * The list is visible only in the idle states. Error states add a reload action that shows
     * busy and asks the view model to refresh, and new data then reaches the observer again.
     */
    private fun updateLoadingState(state: LoadingState){
        when(state){
            LoadingState.IDLE,
            LoadingState.IDLE_MESSAGE->{
                loadingStateView?.setState(state)
                recyclerView?.visibility = View.VISIBLE
            }
            LoadingState.BUSY,
            LoadingState.BUSY_MESSAGE ->{
                loadingStateView?.setState(state)
                recyclerView?.visibility = View.GONE
            }
            LoadingState.ERRONEOUS,
            LoadingState.ERRONEOUS_MESSAGE,
            LoadingState.ERRONEOUS_ICON ->{
                loadingStateView?.setState(state)
                recyclerView?.visibility = View.GONE
                loadingStateView?.setOnReloadClickListener {
                    loadingStateView?.setState(LoadingState.BUSY)
                    viewModel.refresh() //Retry fetching
                }
            }
            else -> {}
        }
    }

    /*
       Selections
     */
    class MusicAdapter: RecyclerView.Adapter<MusicViewHolder>(){
        private val items = mutableListOf<MediaValue>()
        /**
         * Selection is tracked by title, so items that share a title all show the check mark.
         */
        private var selectedTitle: String? = null
        private var onSelected: ((MediaValue?) -> Unit)? = null

        override fun getItemCount(): Int = items.size
        override fun onCreateViewHolder(container: ViewGroup, viewType: Int): MusicViewHolder {
            return MusicViewHolder(LayoutInflater.from(container.context)
                .inflate(R.layout.list_item_generic_items_module,container,false))
        }
        override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
            val item = items[position]
            //Apply universal checkmark
            holder.imageView.setImageResource(R.drawable.ic_checkmark)
            //Fill UI data
            holder.titleView.text = item.title
            // INVISIBLE keeps the icon's space, so titles stay aligned whether or not they are
            // checked.
            holder.imageView.visibility = if(selectedTitle == item.title) View.VISIBLE else View.INVISIBLE
            //Handle clicks
            holder.itemView.setOnClickListener {
                selectedTitle = item.title
                // A full rebind is needed so the check mark disappears from the previously
                // selected row.
                notifyDataSetChanged()
                // The callback runs after the check mark has moved.
                onSelected?.invoke(item)
            }
        }

        fun setOnSelectedListener(callback: (MediaValue?) -> Unit){ onSelected = callback }
        /**
         * This replaces the whole list, and the check mark goes to the item whose title equals
         * selectedTitle.
         */
        fun setItems(items: List<MediaValue>, selectedTitle: String?){
            this.items.clear()
            this.items.addAll(items)
            this.selectedTitle = selectedTitle
            notifyDataSetChanged()
        }

    }
    class MusicViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val imageView: ImageView
        val titleView: TextView

        init{
            imageView = itemView.findViewById(R.id.image)
            titleView = itemView.findViewById(R.id.text)
        }
    }
}
