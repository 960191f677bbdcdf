package local.blockintegrations;

import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.screen.ScreenInput;
import Vystorm.vystorm_core.screen.ScreenLayout;
import Vystorm.vystorm_core.screen.ScreenProfile;
import Vystorm.vystorm_core.screen.ScreenSession;
import Vystorm.vystorm_core.screen.ScreenSpec;
import Vystorm.vystorm_core.screen.ScreenWidget;
import Vystorm.vystorm_core.screen.Screens;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/// The guide drawn on a map screen (`core.gui().screens()`): one tab per
/// group, the entry list on the left and the selected page on the right, with
/// its picture (animated map frames or a block-display model) and legend.
///
/// Page text comes from [GuideBook.page].
final class GuideScreen {

   static final String SCREEN_ID = "blockintegrations:guide";
   static final String MAP_ID = "picture";

   // Layout fractions of the screen's view.
   static final double MARGIN = 0.04;
   static final double TEXT = 0.034;
   static final double ROW = 0.062;
   static final double ROW_GAP = 0.012;
   static final int PICTURE_COLUMNS = 3;
   static final int PICTURE_ROWS = 2;

   // Colours (RGB).
   static final int ACCENT = 0xE3B04B;
   static final int TEXT_COLOUR = 0xF2F2F2;
   static final int MUTED = 0x9AA3B2;   // placeholders / secondary text

   private final BlockIntegrations plugin;
   private final Vystorm.vystorm_core.API core;
   private final Vystorm.vystorm_core.lang.Lang lang;

   // Decoded flat-colour pictures, shared across opens.
   private static final Map<String, CompletableFuture<List<GuidePictures.Frame>>> PICTURES
         = new ConcurrentHashMap<>();

   private final Vystorm.vystorm_core.schedule.TaskGroup tasks;
   private final GuideTextureSource textures;

   GuideScreen(BlockIntegrations plugin, Vystorm.vystorm_core.API core,
               Vystorm.vystorm_core.lang.Lang lang) {
      this.plugin = plugin;
      this.core = core;
      this.lang = lang;
      this.tasks = core.tasks().of(plugin.host(), "BlockIntegrations/Guide");
      GuideTextureSource created = null;
      try {
         created = new GuideTextureSource(
               plugin.getDataFolder().toPath(), core.data().files(), plugin.getLogger());
         created.start(plugin.getConfig());
      } catch (RuntimeException | LinkageError e) {
         if (created != null) {
            created.close();
         }
         created = null;
         plugin.getLogger().warning(
               "Guide pictures: block textures unavailable (" + e + "); flat colours.");
      }
      this.textures = created;
   }

   /// Restart the texture source with the current config.
   void reloadTextures() {
      if (textures != null) {
         textures.start(plugin.getConfig());
      }
   }

   /// Release the texture source, the tasks, the live picture models and the
   /// cached pictures.
   void shutdown() {
      if (textures != null) {
         textures.close();
      }
      this.tasks.close();

      // MODELS and PICTURES are static and shared by every GuideScreen, so clearing them here
      // affects all instances.
      for (GuideDisplays.Model model : MODELS) {
          model.remove();
      }
      MODELS.clear();
      PICTURES.clear();
   }

   /// The title and footer words, resolved once for the screen's language.
   record Texts(String title, String close, String back, String more, String up, String down,
                String placeholder) {}

   /**
    * offset and listOffset are raw here; layout clamps them. legend is null when the page has no
    * picture.
    */
   record Model(Texts texts, List<String> tabs, int tab, List<String> entries, int entry,
         GuideBook.Page page, int offset, int listOffset, GuideScreen.Legend legend) {

      /// A model without a legend.
      Model(Texts texts, List<String> tabs, int tab, List<String> entries, int entry,
         GuideBook.Page page, int offset, int listOffset) {
         this(texts, tabs, tab, entries, entry, page, offset, listOffset, null);
      }
   }

   record Legend(String title, List<LegendLine> lines, String more) {}

   /// One legend row: the swatch colour, the icon, the count prefix ("2× "),
   /// then the name (translatable unless `plainName`). `nameEstimate` is the
   /// name's plain text for width estimates, `note` an optional parenthetical.
   record LegendLine(int swatch, Object icon, String count, Component name, String nameEstimate,
         boolean plainName, String note) {

      /// The row's full text: count, name and note.
      Component text() {
         Component text = Component.text(count).color(
               TextColor.color(MUTED)).append(name.color(TextColor.color(TEXT_COLOUR)));
         return note == null ? text : text.append(
               Component.text(" (" + note + ")").color(TextColor.color(MUTED)));
      }

      /**
       * For example, "2× " + name + " (note)", the plain text that fits() measures.
       */
      String estimate() {
         return count + nameEstimate + (note == null ? "" : " (" + note + ")");
      }

      LegendLine withIcon(Object icon) {
         return new LegendLine(this.swatch, icon, this.count, this.name, this.nameEstimate,
               this.plainName, this.note);
      }
   }

   /// The screen legend for one page, its texts resolved in `language`. null
   /// without a legend.
   static Legend legend(GuideLegend.Legend legend, Vystorm.vystorm_core.lang.Lang lang,
                        String language) {
      if (legend == null) {
         return null;
      }
      List<LegendLine> lines = new ArrayList<>();

      for(GuideLegend.Row row : legend.rows()) {
         String note = row.note() == null
               ? null
               : lang.plain(language, row.note().textKey(), new Object[0]);

         if (row.label() != null) {
            String own = lang.plain(language, row.label().textKey(), new Object[0]);///this legend's own label
            // A row's own label is shown and measured as plain text. Otherwise the name is
            // translatable, with the English text as fallback and as the width estimate.
            lines.add(new LegendLine(
                  row.swatch(), row.icon(), row.count() + "× ",
                  Component.text(own),
                  own,true, note));
         } else {
            lines.add(new LegendLine(
                  row.swatch(), row.icon(), row.count() + "× ",
                  Component.translatable(row.translationKey(), row.english()),
                  row.english(),false, note));
         }
      }

      // The number appears only when it is positive.
      String title = legend.number() > 0
         ? lang.plain(language, "guide.legend.title-number",
               new Object[]{"number", Integer.valueOf(legend.number())})
         : lang.plain(language, "guide.legend.title", new Object[0]);///legend title without a number

      return new Legend(
            title,
            List.copyOf(lines),
            lang.plain(language, "guide.legend.more", new Object[0]));
   }

   /// A rendered layout plus whether the page text and the list scroll further.
   record Built(ScreenLayout layout, boolean moreBelow,
                /// Whether list entries remain below the list scroll.
                boolean moreListBelow,
                /// Whether a map picture slot was drawn for playback.
                boolean hasPicture) {
   }

   // One open guide.

   private final class State {
      final Player player;
      final List<GuideBook.Spec> entries;
      final List<GuideBook.Group> groups;
      final GuideBook.Data data;
      final Texts texts;
      final Consumer<Player> more;
      int tab;
      int offset;
      int listOffset;
      final int[] chosen;   /// remembered selection per group
      ScreenSession session;
      BukkitTask playback;
      String shownPicture;  /// the picture path currently shown
      Built built;          /// the current layout, for scroll clamps
      GuideDisplays.Model model;  /// the live block-display picture, when the style is on

      State(Player player, List<GuideBook.Spec> entries, GuideBook.Data data, Texts texts,
            Consumer<Player> more) {
         this.player = player;
         this.entries = entries;
         this.groups = GuideBook.groups(entries);
         this.data = data;
         this.texts = texts;
         this.more = more;
         // Zeroed, so each tab starts on its first entry. The selection is kept when switching
         // tabs.
         this.chosen = new int[this.groups.size()];
      }

      List<GuideBook.Spec> inTab() {
         GuideBook.Group group = this.groups.get(this.tab);
         // Groups are compared with ==, so they must be the same instances GuideBook.groups
         // returned.
         return this.entries.stream().filter((spec) -> spec.group() == group).toList();
      }

      GuideBook.Spec selected() {
         // chosen[tab] must stay below inTab().size(); handle's range checks keep it there.
         return this.inTab().get(this.chosen[this.tab]);
      }
   }

   /// Open the guide map screen. `tab` is the id of the entry to select;
   /// `null` opens the first tab.
   boolean open(Player player, List<GuideBook.Spec> entries, String tab,
                Consumer<Player> fallback, Consumer<Player> more) {
      if (entries.isEmpty()) {
         return false;
      }
      String language = this.lang.language(player);
      // The first layout is built before any session exists. The session is assigned from the
      // input callback and after opening.
      State state = new State(
            player, entries,
            GuideBook.Data.of(this.plugin, language),
            this.texts(player),more);

      // An id matching no entry leaves the first tab and its first entry.
      if (tab != null) {
         focus(state, tab);
      }
      Vystorm.vystorm_core.screen.Screens screens = this.core.gui().screens().of(this.plugin.host());
      ScreenSpec spec = ScreenSpec.builder(SCREEN_ID, this.build(player, state))
            .onInput((session, input) -> {
               state.session = session;
               this.handle(state, input);
            })
            .fallback(fallback)
            .build();
      // Even when the screen did not open this returns true; only an empty entry list returns
      // false.
      if (!screens.open(player, spec).opened()) {
         return true;      /// not opened
      }
      // The picture starts only once the session is known, since playback draws through it.
      screens.session(player).ifPresent((session) -> {
         state.session = session;
         this.startPicture(state);
      });

      return true;
   }

   /// Select the entry with the given id, and its tab.
   private static void focus(GuideScreen.State state, String id) {
      // The first match wins. Groups are compared by identity, as in inTab.
      for(int g = 0; g < state.groups.size(); ++g) {
         GuideBook.Group group = state.groups.get(g);
         List<GuideBook.Spec> inGroup = state.entries.stream()
               .filter((spec) -> spec.group() == group).toList();
         for(int i = 0; i < inGroup.size(); ++i) {
            if (inGroup.get(i).id().equals(id)) {
               state.tab = g;
               state.chosen[g] = i;
               return;
            }
         }
      }

   }

   /// Screen-chrome words for one player's language (the page bodies come from
   /// [GuideBook.page], which the same language selects).
   private Texts texts(Player player) {
      return new Texts(
            this.lang.plain(player, "guide.screen.title", new Object[0]),
            this.lang.plain(player, "guide.screen.close", new Object[0]),
            this.lang.plain(player, "guide.screen.back", new Object[0]),
            this.lang.plain(player, "guide.screen.more", new Object[0]),
            this.lang.plain(player, "guide.screen.up", new Object[0]),
            this.lang.plain(player, "guide.screen.down", new Object[0]),
            this.lang.plain(player, "guide.screen.picture-pinned-only", new Object[0]));
   }

   /// Resolve the model and map onto widgets — the click handlers rebuild from
   /// the same thing, so every id they act on exists in the current layout.
   private ScreenLayout build(Player player, State state) {
      Screens base = this.core.gui().screens().of(this.plugin.host());
      ScreenProfile profile = base.profile(player);
      List<String> tabs = state.groups.stream()
            .map((group) -> this.lang.plain(player, group.labelKey(), new Object[0]))
            .toList();
      List<GuideBook.Spec> inTab = state.inTab();
      List<String> names = new ArrayList<>();
      for(GuideBook.Spec spec : inTab) {
         // Every entry's page is resolved just for its title, on each rebuild.
         names.add(GuideBook.page(this.plugin, state.data, spec).title());
      }
      GuideBook.Page page = GuideBook.page(this.plugin, state.data, state.selected());

      ///pictured pages get a legend with screen icons
      Legend legend = page.picture() == null
            ? null
            : legend(GuideLegend.of(state.selected()), this.lang, state.data.language());
      if (legend != null) {
         // Only the icons are swapped for screen icons; the other fields are kept.
         legend = new Legend(legend.title(), legend.lines().stream()
               .map((line) -> line.withIcon(GuideLegend.screenIcon(line.icon())))
               .toList(), legend.more());
      }
      Model model = new Model(
            state.texts, tabs, state.tab, names,
            state.chosen[state.tab],
            page, state.offset, state.listOffset, legend);

      // Stored so the scroll handlers read moreBelow and moreListBelow from what is on screen.
      state.built = layout(profile.viewWidth(), profile.viewHeight(), profile.scale(), model);
      return state.built.layout();
   }

   /// Route a screen input: close, wheel scroll, or a widget click.
   private void handle(State state, ScreenInput input) {
      if (input instanceof ScreenInput.Closed) {
         this.stopPicture(state);
         return;
      }
      if (input instanceof ScreenInput.Scroll scroll) {
         /// The wheel scrolls the page text.
         if (scroll.delta() > 0 && state.built != null && state.built.moreBelow()) {
            this.scrollText(state, 1);
         } else if (scroll.delta() < 0 && state.offset > 0) {
            this.scrollText(state, -1);
         }
         return;
      }
      // Clicks on no widget are ignored.
      if (input instanceof ScreenInput.Click click && click.widgetId() != null) {
         String id = click.widgetId();
         Player player = state.player;
         if (id.equals("close")) {
            state.session.close();
         } else if (id.equals("back")) {  ///the category menu
            state.session.close();
            this.core.gui().openDirectory(player, 0, MenuCategory.BUILDING.group());
         } else if (id.equals("more")) {  ///hand off to the caller's `more` view
            state.session.close();
            state.more.accept(player);
         } else if (id.equals("up")) {
            this.scrollText(state, -1);
         } else if (id.equals("down")) {
            this.scrollText(state, 1);
         } else if (id.equals("list-up")) {
            state.listOffset = Math.max(0, state.listOffset - 1);
            this.relayout(state, false);
         } else if (id.equals("list-down")) {
            if (state.built != null && state.built.moreListBelow()) {
               // The offset advances only while rows remain below; the layout is rebuilt either
               // way.
               ++state.listOffset;
            }
            this.relayout(state, false);
         } else if (id.startsWith("tab:")) {
            int tab = index(id);
            // index() returns −1 for a malformed id, which this range check rejects. Clicking the
            // current tab does nothing.
            if (tab < 0 || tab >= state.groups.size() || tab == state.tab) {
               return;
            }

            // chosen[tab] is kept, so returning to a tab shows its last entry.
            state.tab = tab;
            state.offset = 0;
            state.listOffset = 0;/// a new tab's list opens at its top
            this.relayout(state, true);
         } else if (id.startsWith("entry:")) {
            // Entry ids carry the absolute index in the tab's list, not the visible row.
            int entry = index(id);
            if (entry < 0 || entry >= state.inTab().size() || entry == state.chosen[state.tab]) {
               return;
            }

            state.chosen[state.tab] = entry;
            state.offset = 0;
            this.relayout(state, true);
         }
         return;
      }

   }

   /// Scroll the selected page's text by `by` paragraphs.
   private void scrollText(State state, int by) {
      // Only the lower bound is applied here; layout clamps the upper end to the last paragraph.
      state.offset = Math.max(0, state.offset + by);
      this.relayout(state, false);
   }

   /**
    * "entry:7" gives 7; a non-numeric tail gives −1.
    */
   private static int index(String id) {
      try {
         return Integer.parseInt(id.substring(id.indexOf(':') + 1));
      } catch (NumberFormatException bad) {
         return -1;
      }
   }

   /// Rebuild and install the layout; restart the picture only when the
   /// SELECTION changed (scrolling a page keeps the frames playing).
   private void relayout(State state, boolean pictureMayChange) {
      // Inputs after close, or before the session is known, do nothing.
      if (state.session == null || !state.session.isOpen()) {
         return;
      }
      /// Close when the player left or may no longer open the guide.
      if (!state.player.isOnline() || !this.plugin.mayOpenGuide(state.player)) {
         state.session.close();
         return;
      }
      state.session.setLayout(this.build(state.player, state));
      String picture = state.selected().picture();
      // Scrolls pass false. A new selection with the same picture path keeps playing too.
      if (pictureMayChange && !Objects.equals(picture, state.shownPicture)) {
         this.stopPicture(state);
         this.startPicture(state);
      }
   }

   private void stopPicture(State state) {
      if (state.playback != null) {
         state.playback.cancel();
      }
      state.playback = null;
      // Clearing shownPicture makes pending decode results and delayed starts for it see a
      // mismatch and quit.
      state.shownPicture = null;
      if (state.model != null) {
         state.model.remove();          /// despawn the display model

         MODELS.remove(state.model);
         state.model = null;

      }
   }

   // Playback.

   /// Live block-display picture models, removed when their picture stops and
   /// on shutdown.
   private static final Set<GuideDisplays.Model> MODELS = ConcurrentHashMap.newKeySet();

   // The legend: a left column of rows (colour swatch · icon · quantity ·
   // name), the picture to the right of it.
   static final double LEGEND_WIDTH = 0.46;
   static final double LEGEND_ROW = 0.056;
   static final double LEGEND_TEXT = 0.028;
   static final double LEGEND_TEXT_SMALL = 0.023;

   /// The smallest room worth sitting the notes next to the picture — below it
   /// they go under instead.
   static final double MIN_BESIDE = 0.30;

   /// Whether the picture plays as block displays
   /// (`guide.picture-style: displays`) instead of frames on the map; the map
   /// is the default.
   boolean displaysStyle() {
      // Any value other than "displays", in any case, gives the map style.
      return "displays".equalsIgnoreCase(this.plugin.getConfig().getString("guide.picture-style", "map"));
   }

   /// Start the selected page's picture: the block model when the displays
   /// style is on and the map slot is shown, the map frames otherwise.
   private void startPicture(State state) {
      String picture = state.selected().picture();
      // This is recorded even when null, so relayout can compare the next selection.
      state.shownPicture = picture;
      if (picture != null && state.session != null) {
         if (this.displaysStyle()) {
            Vystorm.vystorm_core.screen.ScreenSession session = state.session;
            /// Wait a few ticks for the map widget before asking whether it is
            /// shown.
            this.tasks.later(4L, () -> {
               // If any of these fail, the picture was stopped, replaced or already started during
               // the delay, and this late start does nothing.
               if (session.isOpen() && state.session == session
                     && picture.equals(state.shownPicture) && state.playback == null) {
                  if (session.showsMap(MAP_ID)) {
                     try {
                        this.startModel(state);
                        return;
                     } catch (RuntimeException | LinkageError e) {
                        DebugMessages.high("[BlockIntegrations/Guide] Block display picture failed, using the map: " + e);
                        this.stopPicture(state);         /// drop the half-built model
                        // stopPicture cleared shownPicture. Restoring it lets startMapPicture's
                        // check still accept this picture.
                        state.shownPicture = picture;    /// the map takes over
                     }
                  }
                  this.startMapPicture(state, picture);
               }
            });
            return;
         }

         this.startMapPicture(state, picture);
      }

   }
   /// The map picture: draw the path's frames on the screen's map, cycling
   /// with the gif's own per-frame delays.
   private void startMapPicture(State state, String picture) {
      // The frames may complete on another thread, so tasks.now runs the rest through the task
      // group before the session is touched. A result for a picture no longer shown is dropped.
      this.pictures(picture).whenComplete((frames, failure) -> this.tasks.now(() -> {
         if (failure != null) {
            DebugMessages.high("[BlockIntegrations/Guide] Picture " + picture + " unreadable: " + failure);
         } else {
            if (state.session != null && state.session.isOpen() && picture.equals(state.shownPicture)) {
               if (state.playback != null) {
                  state.playback.cancel();/// the new playback supersedes the previous one
               }
               state.playback = this.play(state.session, frames);
            }
         }
      }));
   }

   /// Draw the BLOCK model of the selected page's scene in the map slot: a
   /// timer paces it, advancing a reveal step now and then so blocks appear how
   /// the scene was built.
   private void startModel(State state) {
      List<List<GuidePictures.Cell>> steps = GuideLegend.steps(state.selected());
      // If the layout has no map widget, the lookup below throws. startPicture catches that and
      // falls back to the map frames.
      ScreenLayout layout = state.built.layout();
      /// The map slot's centre, relative to the layout's centre.
      ScreenWidget map = layout.widgets().stream()
            .filter((w) -> w.id().equals(MAP_ID)).findFirst()
            .orElseThrow();
      // The y axis is flipped, so a positive cy is above the centre. Example: layout 2.0 × 1.2
      // with the map at u 0.8, v 0.3, size 0.6 × 0.4 gives cx = 0.8 + 0.3 − 1.0 = 0.1 and cy = 0.6
      // − 0.5 = 0.1.
      double cx = map.u() + map.width() / 2.0 - layout.width() / 2.0;
      double cy = layout.height() / 2.0 - (map.v() + map.height() / 2.0);

      /// Wipe the map too: the same slot may still show this page's GIF frames,
      /// which would sit behind the model.
      byte[] blank = new byte[384 * 254];
      Arrays.fill(blank, (byte) (0xFF & 0x9F));
      state.session.setMap(MAP_ID, blank);

      GuideDisplays.Model model = new GuideDisplays.Model(
            this.plugin.host(), state.player,
            GuideDisplays.plan(steps,cx, cy, map.width(), map.height()));
      state.model = model;
      MODELS.add(model);
      Vystorm.vystorm_core.screen.ScreenSession session = state.session;
      // The first reveal step is due 150 ms after start. The timer first runs after 3 ticks, then
      // every tick, and this wall-clock due time decides when to advance.
      long[] due = {System.currentTimeMillis() + 150L};
      // One-element arrays let the lambda read and write them. task[0] stays null until timer()
      // returns, hence the null check inside.
      BukkitTask[] task = {null};
      task[0] = this.tasks.timer(3L, 1L, () -> {
         // The task stops itself once the session closes or the state has moved on to another
         // model, and removes its own model.
         if (!session.isOpen() || state.model != model) {
            model.remove();

            MODELS.remove(model);
            if (task[0] != null) {
               task[0].cancel();
            }

            return;
         }
         long now = System.currentTimeMillis();
         if (now < due[0]) {
            return;
         }

         model.next();
         /// Dwell on the finished frame before looping; progress steps otherwise.
         due[0] = now + (model.finished() ? 4_600 : 900) - 25L;
      });
      // Storing it as playback lets stopPicture cancel it, and makes the delayed start's playback
      // == null guard see a running picture.
      state.playback = task[0];

   }

   /// Loop the frames on the map with their own delays while the session is open.
   private BukkitTask play(ScreenSession session, List<GuidePictures.Frame> frames) {
      int[] index = {0};
      // A due time of 0 shows the first frame on the first tick. Each frame then stays for its own
      // delay less 25 ms. Expects a non-empty frame list.
      long[] due = {0L};
      BukkitTask[] task = {null};
      task[0] = this.tasks.timer(1L, 1L, () -> {
         if (!session.isOpen()) {
            if (task[0] != null) {
               task[0].cancel();
            }
            return;
         }
         long now = System.currentTimeMillis();
         if (now < due[0]) {
            return;
         }
         GuidePictures.Frame frame = frames.get(index[0]);

         session.setMap("picture", frame.pixels());
         due[0] = now + frame.delayMillis() - 25L;
         index[0] = (index[0] + 1) % frames.size();
      });
      return task[0];
   }

   /// A guide picture's frames: textured when the texture source has them,
   /// flat colours from the plugin jar's gif otherwise.
   CompletableFuture<List<GuidePictures.Frame>> pictures(String path) {
      if (this.textures == null) {
         return this.flatPictures(path);
      }
      // A null from the texture source means there is no textured version, which gives flat
      // colours. A failure also falls back to flat colours.
      return this.textures.frames(path).thenCompose((textured) -> textured != null
            ? CompletableFuture.completedFuture(textured)
            : this.flatPictures(path)).exceptionallyCompose((failure) -> {
         DebugMessages.high("[BlockIntegrations/Guide] Textured picture " + path + " failed, flat colours: " + failure);
         return this.flatPictures(path);
      });
   }

   /// The gif decoded off the main thread, once per path.
   CompletableFuture<List<GuidePictures.Frame>> flatPictures(String path) {
      // The future itself is cached, so every caller asking for the same path while it decodes
      // shares one read.
      return PICTURES.computeIfAbsent(path, (key) -> {
         CompletableFuture<List<GuidePictures.Frame>> future = new CompletableFuture<>();
         this.tasks.async(() -> {
            try (InputStream in = this.plugin.host().getResource(key)) {
               if (in == null) {
                  throw new FileNotFoundException(key);
               }

               future.complete(GuideGif.read(in));
            } catch (Exception failure) {
               // Removing the entry lets a later call retry the read. Callers already holding this
               // future still see the failure.
               PICTURES.remove(key); /// don't cache the failure
               future.completeExceptionally(failure);
            }
         });
         return future;
      });
   }

   // Layout (pure): view size, scale and the model in, widgets out, so the
   // whole thing is testable without a client.

   /// Build the whole screen's widgets. Pure: same input, same layout.
   static GuideScreen.Built layout(double viewWidth, double viewHeight, double s, Model model) {
      // The width stays within 92% of the view and 2.5 s, but the 1.4 floor wins even on a
      // narrower view. Example: view 3.0 at s 1 gives 2.5.
      double w = Math.max(1.4, Math.min(viewWidth * 0.92D, 2.5 * s));
      double h = Math.max(0.9, viewHeight * 0.84D);
      List<ScreenWidget> widgets = new ArrayList<>();
      Texts t = model.texts();

      /// Top bar: title + close.
      double closeW = 0.20D * s;
      double head = 0.100D * s;
      double foot = 0.100D * s;
      widgets.add(
            ScreenWidget.label(
                  "title", MARGIN, 0.02D * s, w - MARGIN * 2.0 - closeW - 0.02D, 0.06D * s,
                  Component.text(t.title()).color(TextColor.color(TEXT_COLOUR)).decorate(TextDecoration.BOLD)
      ).withAlign(ScreenWidget.Align.START));
      widgets.add(ScreenWidget.button(
            "close", w - MARGIN - closeW, 0.02D * s, closeW, 0.06D * s, t.close()
      ).withTextHeight(TEXT * s));
      widgets.add(ScreenWidget.fill("line", 0.0, head, w, 0.004D * s, 0xFF343B47));

      /// Tabs: one per group, narrowed to fit the width.
      double tabY = head + 0.02D * s;
      double tabH = 0.065D * s;
      // At least 1, which avoids dividing by zero when there are no tabs.
      int tabCount = Math.max(1, model.tabs().size());
      double gap = 0.015D * s;
      // Example: w 2.5 at s 1 with 4 tabs gives (2.5 − 0.08 − 0.045) / 4 ≈ 0.594, capped to 0.5.
      double tabW = Math.min(0.50D * s, (w - MARGIN * 2.0 - (tabCount - 1) * gap) / tabCount);

      for(int i = 0; i < model.tabs().size(); ++i) {
         widgets.add(ScreenWidget.button(
               "tab:" + i, MARGIN + i * (tabW + gap), tabY, tabW, tabH, model.tabs().get(i)
         ).withTextHeight(0.036D * s).withSelected(i == model.tab()));
      }

      /// Body: entry list on the left, page pane on the right.
      double bodyTop = tabY + tabH + 0.025D * s;
      double bodyBottom = h - foot - 0.02D * s;
      double bodyH = bodyBottom - bodyTop;
      double listW = Math.min(0.56 * s, w * 0.30D);
      double rowH = ROW * s;
      double step = rowH + ROW_GAP * s;
      // The last row needs no trailing gap, hence + ROW_GAP. Example: at s 1 with bodyH 0.5, 0.512
      // / 0.074 gives 6 rows.
      int fit = Math.max(1, (int) Math.floor((bodyH + ROW_GAP * s) / step));
      List<String> entries = model.entries();
      boolean paged = entries.size() > fit;

      /// When the list does not fit, it scrolls: one row gives way to the
      /// list-up / list-down buttons.
      int rows = paged ? Math.max(1, fit - 1) : entries.size();
      // Clamped to 0 … size − rows, so the last page of the list is full.
      int listOffset = Math.max(0, Math.min(model.listOffset(), Math.max(0, entries.size() - rows)));
      // Applied only while listOffset is 0, so a list the player scrolled is not pulled back.
      // Example: 10 entries, 5 rows and entry 7 give offset 5, showing 5–9.
      if (paged && model.entry() >= 0
            && (model.entry() < listOffset || model.entry() >= listOffset + rows)
            && model.listOffset() == 0) {
         /// A selection outside the visible rows, before any list scroll, is
         /// brought into view.
         listOffset = Math.max(0, Math.min(model.entry(), entries.size() - rows));
      }

      for(int k = 0; k < rows && listOffset + k < entries.size(); ++k) {
         int i = listOffset + k;
         widgets.add(ScreenWidget.button(
               "entry:" + i, MARGIN, bodyTop + k * step, listW, rowH, entries.get(i)
         ).withTextHeight(0.032D * s).withAlign(ScreenWidget.Align.START).withSelected(i == model.entry()));
      }

      boolean moreListBelow = listOffset + rows < entries.size();
      if (paged) {
         double y = bodyTop + rows * step;
         double half = (listW - 0.01D) / 2.0;

         widgets.add(ScreenWidget.button(
               "list-up", MARGIN, y, half, rowH, t.up()
         ).withEnabled(listOffset > 0).withTextHeight(0.032D * s));
         widgets.add(ScreenWidget.button(
               "list-down", MARGIN + half + 0.01D, y, half, rowH, t.down()
         ).withEnabled(moreListBelow).withTextHeight(0.032D * s));
      }

      GuideBook.Page page = model.page();
      double x = MARGIN * 2.0 + listW;
      double paneW = w - x - MARGIN;
      widgets.add(ScreenWidget.fill(
            "pane", x - 0.02D, bodyTop - 0.01D * s, paneW + 0.04D, bodyH + 0.02D * s, 0x60252A33
      ));
      widgets.add(ScreenWidget.label(
            "name", x, bodyTop, paneW, 0.055D * s,
            Component.text(page.title()).color(TextColor.color(page.color())).decorate(TextDecoration.BOLD)
      ).withAlign(ScreenWidget.Align.START));

      double top = bodyTop + 0.07D * s;
      double line = TEXT * s;
      double lineStep = line * 1.2;

      double besideX = x;
      double besideW = paneW;
      double besideBottom = top;
      boolean picture = page.picture() != null;
      if (picture) {
         Legend legend = model.legend();
         double legendW = legend == null ? 0.0 : Math.min(LEGEND_WIDTH * s, paneW * 0.30D);
         double legendGap = legend == null ? 0.0 : 0.03D;
         double pictureX = x + legendW + legendGap;
         double room = paneW - legendW - legendGap;
         // The width is limited both by its share of the room and by the height left times
         // 384/254, so the picture never runs past bodyBottom.
         double pictureW = Math.min(room * (legend == null ? 0.58D : 0.62D), (bodyBottom - top) * 384.0 / 254.0);
         double pictureH = pictureW * 254.0 / 384.0;/// The gif's own aspect.
         widgets.add(ScreenWidget.map(
               MAP_ID, pictureX, top, pictureW, pictureH, new ScreenWidget.MapGrid(3, 2),
               Component.text(t.placeholder()).color(TextColor.color(MUTED))
         ));
         if (legend != null) {
            legend(widgets, legend, x, top, legendW, pictureH, s);
         }

         // The notes column starts 0.03 to the right of the picture.
         besideX = pictureX + pictureW + 0.03D;
         besideW = x + paneW - besideX;
         besideBottom = top + pictureH;
         if (besideW < MIN_BESIDE * s) {
            besideW = 0.0;/// Too small a room to read; notes go under instead.
            besideBottom = top;
            top += pictureH + 0.02D * s;
         }
      }

      /// The notes flow down the pane, WRAPPED at word boundaries into their
      /// current column (beside the picture while it lasts, full width after).
      List<GuideBook.Line> lines = page.lines();
      // The offset is clamped to the last paragraph, so at least one shows. An empty page gives
      // offset 0.
      int offset = Math.max(0, Math.min(model.offset(), Math.max(0, lines.size() - 1)));
      double y = top;
      int k = 0;
      int paragraph = offset;
      boolean cut = false;
      while (paragraph < lines.size() && !cut) {
         GuideBook.Line text = lines.get(paragraph);
         boolean beside = picture && y + line <= besideBottom;///a line still fits next to the picture

         double lx = beside ? besideX : x;
         double lw = beside ? besideW : paneW;
         List<String> wrapped = wrap(text.text(), lw, line);

         /// A multi-line paragraph that would not finish beside the picture
         /// starts under it instead.
         if (beside && y + wrapped.size() * lineStep > besideBottom + 0.001 && wrapped.size() > 1
               && y + 2 * lineStep > besideBottom) {
            // This moves y under the picture, so the retry sees beside as false and cannot loop.
            // Only paragraphs that would get fewer than two lines beside are moved.
            y = Math.max(y, besideBottom + 0.01D * s);
            continue;
         } else {
            for(int n = 0; n < wrapped.size(); ++n) {
               String part = wrapped.get(n);
               boolean stillBeside = picture && y + line <= besideBottom;
               if (beside && !stillBeside) {
                  /// The paragraph ran past the picture: rewrap the rest to the
                  /// full width under it.
                  List<String> rest = wrap(String.join(" ", wrapped.subList(n, wrapped.size())), paneW, line);
                  y = Math.max(y, besideBottom + 0.01D * s);

                  for(String below : rest) {
                     if (y + line > bodyBottom) {
                        // Stopping mid-paragraph leaves paragraph unchanged, so moreBelow reports
                        // the cut text.
                        cut = true;
                        break;
                     }

                     // k numbers every note label, keeping ids unique across both columns.
                     widgets.add(textLabel("t" + k++, x, y, paneW, line, below, text.heading()));
                     y += lineStep;
                  }

                  break;
               }

               if (y + line > bodyBottom) {
                  cut = true;
                  break;
               }

               widgets.add(textLabel("t" + k++, lx, y, lw, line, part, text.heading()));
               y += lineStep;
            }
         }

         if (!cut) {
            /// Next paragraph, after a small gap; a gap landing at the picture's
            /// lower edge snaps to just under it.
            ++paragraph;
            y += line * 0.35;
            if (picture && y > besideBottom - line && y < besideBottom + 0.01D * s) {
               y = besideBottom + 0.01D * s;
            }
         }
      }

      // True when a paragraph was cut or never reached.
      boolean moreBelow = paragraph < lines.size();

      /// Footer: back, more, and scroll buttons when the text scrolls.
      double bw = 0.34D * s;
      double bh = 0.07D * s;
      double by = h - foot + 0.01D * s;

      widgets.add(ScreenWidget.fill("line2", 0.0, h - foot - 0.01D * s, w, 0.004D * s, 0xFF343B47));
      widgets.add(ScreenWidget.button(
            "back", MARGIN, by, bw, bh, t.back()
      ).withTextHeight(0.036D * s));
      widgets.add(ScreenWidget.button(
            "more", MARGIN + bw + 0.02D * s, by, bw * 1.25D, bh, t.more()
      ).withTextHeight(0.036D * s).withFill(0).withHighlight(0xF03A4352));
      // The scroll buttons exist only when there is text to scroll to or from.
      if (offset > 0 || moreBelow) {
         double sw = 0.26D * s;
         widgets.add(ScreenWidget.button(
               "down", w - MARGIN - sw, by, sw, bh, t.down()
         ).withEnabled(moreBelow).withTextHeight(0.036D * s));
         widgets.add(ScreenWidget.button(
               "up", w - MARGIN - 2 * sw - 0.02D * s, by, sw, bh, t.up()
         ).withEnabled(offset > 0).withTextHeight(0.036D * s));
      }

      return new Built(new ScreenLayout(w, h, widgets), moreBelow, moreListBelow, picture);
   }

   // The right pane, part 2: legend rows + layout-measured wrapping.

   /// Whether `text` fits `width` at line height `line`, measured the same way
   /// as `wrap`.
   static boolean fits(String text, double width, double line) {
      double pad = Math.min(0.02, width * 0.05);
      double allowed = (width - 2 * pad) * 0.96;
      return textWidth(text) * 0.025 * (line / 0.25 * 0.8) <= allowed;
   }

   /// Draw the legend column.
   static void legend(List<ScreenWidget> widgets, Legend legend, double x, double top, double width, double height,
                      double s) {
      double rowH = LEGEND_ROW * s;
      double line = LEGEND_TEXT * s;

      ///title: styled like the notes' heading
      double headH = 0.045D * s;
      widgets.add(ScreenWidget.label(
            "legend-title", x, top, width, headH,
            Component.text(legend.title()).color(TextColor.color(ACCENT)).decorate(TextDecoration.BOLD)
      ).withAlign(ScreenWidget.Align.START).withTextHeight(0.032D * s));
      double y = top + headH + 0.008D * s;

      // This counts the rows that fit under the title within the picture's height.
      int fit = Math.max(1, (int) Math.floor((top + height - y) / rowH));
      List<LegendLine> lines = legend.lines();
      // When not all rows fit, one row gives way to the "more" line. Example: 7 lines with fit 5
      // show 4, and {count} becomes 3.
      int shown = lines.size() <= fit ? lines.size() : Math.max(0, fit - 1);
      double swatch = 0.026D * s;
      double icon = 0.044D * s;
      double gap = 0.008D * s;

      for(int i = 0; i < shown; ++i) {
         LegendLine row = lines.get(i);
         double ry = y + i * rowH;
         widgets.add(ScreenWidget.fill(
               "legend-swatch:" + i, x, ry + (rowH - swatch) / 2.0, swatch, swatch, 0xFF000000 | row.swatch()
         ));
         widgets.add(ScreenWidget.icon(
               "legend-icon:" + i, x + swatch + gap, ry + (rowH - icon) / 2.0, icon, icon, row.icon()
         ));

         double tx = x + swatch + icon + gap * 2.0;
         double tw = x + width - tx;
         /// A row that fits at neither the row size nor the small size splits
         /// into two small lines: count and name first, the rest and the note
         /// after.
         double small = LEGEND_TEXT_SMALL * s;
         double half = rowH / 2.0;
         if (!fits(row.estimate(), tw, line) && !fits(row.estimate(), tw, small)) {
            String rest = row.note() == null ? "" : "(" + row.note() + ")";
            Component first;
            Component second;
            if (row.plainName()) {
               // This wraps with the same padded width that fits() allows, so the first part
               // matches the measurement.
               List<String> parts = wrap(row.count() + row.nameEstimate(),
                     (tw - 2 * Math.min(0.02, tw * 0.05)) * 0.96, small);
               String head = parts.getFirst();
               // The count is split back off the first wrapped line by its length. min guards a
               // first line shorter than the count.
               String countPart = head.substring(0, Math.min(head.length(), row.count().length()));
               String namePart = head.substring(Math.min(head.length(), row.count().length()));
               String tail = String.join(" ", parts.subList(1, parts.size()));
               first = Component.text(countPart).color(TextColor.color(MUTED))
                     .append(Component.text(namePart).color(TextColor.color(TEXT_COLOUR)));
               second = Component.text(tail).color(TextColor.color(TEXT_COLOUR));
               second = !rest.isEmpty()
                     ? tail.isEmpty()
                     ? Component.text(rest).color(TextColor.color(MUTED))
                     : second.append(Component.text(" " + rest).color(TextColor.color(MUTED)))
                     : second;
            } else {
               first = Component.text(row.count()).color(TextColor.color(MUTED))
                     .append(row.name().color(TextColor.color(TEXT_COLOUR)));
               second = Component.text(rest).color(TextColor.color(MUTED));
            }
            widgets.add(ScreenWidget.label("legend:" + i, tx, ry, tw, half, first)
                  .withAlign(ScreenWidget.Align.START).withTextHeight(small));
            // The second line is added only when it has visible text.
            if (!PlainTextComponentSerializer.plainText().serialize(second).isBlank()) {
               widgets.add(ScreenWidget.label("legend:" + i + ":2", tx, ry + half, tw, half, second)
                     .withAlign(ScreenWidget.Align.START).withTextHeight(small));
            }
         } else {
            // The row size is used when the row fits, otherwise the small size.
            double size = fits(row.estimate(), tw, line) ? line : small;
            widgets.add(ScreenWidget.label("legend:" + i, tx, ry, tw, rowH, row.text())
                  .withAlign(ScreenWidget.Align.START).withTextHeight(size));
         }
      }

      if (shown < lines.size()) {
         String more = legend.more().replace("{count}", Integer.toString(lines.size() - shown));
         widgets.add(ScreenWidget.label(
               "legend-more", x, y + shown * rowH, width, rowH,
               Component.text(more).color(TextColor.color(MUTED))
         ).withAlign(ScreenWidget.Align.START).withTextHeight(line));
      }
   }

   /// A notes-pane label, coloured by call-out.
   private static ScreenWidget textLabel(String id, double x, double y, double width, double height, String text,
                                         boolean heading) {
      Component component = Component.text(text).color(TextColor.color(heading ? ACCENT : TEXT_COLOUR));
      if (heading) {
         component = component.decorate(TextDecoration.BOLD);
      }

      return ScreenWidget.label(id, x, y, width, height, component)
            .withAlign(ScreenWidget.Align.START);
   }

   /// Word-wrap `text` to `width` at line height `lineHeight`, measured with
   /// `textWidth`. An explicit `\n` splits paragraphs; blank ones are dropped.
   static List<String> wrap(String text, double width, double lineHeight) {
      double perPx = 0.025 * (lineHeight / 0.25 * 0.8);
      List<String> out = new ArrayList<>();

      // −1 keeps trailing empty pieces, but blank paragraphs are skipped, so no blank lines come
      // out.
      for(String paragraph : text.split("\n", -1)) {
         if (!paragraph.isBlank()) {
            StringBuilder current = new StringBuilder();
            // Runs of spaces count as one.
            for(String word : paragraph.strip().split(" +")) {
               String candidate = current.isEmpty() ? word : current + " " + word;
               // A word wider than the width stays alone on its line, unbroken, since current is
               // empty then.
               if (textWidth(candidate) * perPx > width && !current.isEmpty()) {
                  out.add(current.toString());
                  current = new StringBuilder(word);
               } else {
                  current = new StringBuilder(candidate);
               }
            }

            if (!current.isEmpty()) {
               out.add(current.toString());
            }
         }
      }

      // Blank text gives one empty line, so callers always get at least one.
      if (out.isEmpty()) {
         out.add("");
      }
      return out;
   }

   /// Estimated pixel width of `text` in the default font.
   static int textWidth(String text) {
      // The base is 2. Narrow punctuation adds 2; I, t and space add 4; f, k and parentheses add
      // 5; everything else adds 6. Example: "Hi" is 2 + 6 + 2 = 10.
      int px = 2;
      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if ("il!.,:;'|`".indexOf(ch) >= 0) {
            px += 2;
         } else if (ch != 'I' && ch != 't' && ch != ' ') {
            if (ch != 'f' && ch != 'k' && ch != '(' && ch != ')') {
               px += 6;
            } else {
               px += 5;
            }
         } else {
            px += 4;
         }
      }

      return px;
   }
}
