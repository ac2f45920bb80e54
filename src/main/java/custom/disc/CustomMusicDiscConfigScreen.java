/*
 * Lets the player edit a held music disc's song name, artist and audio URL, and sends the result
 * to the server. method_25426 lays out three text fields and a save button and fills the fields
 * from DiscOverrideManager.getPrefillData. method_25394 draws the labels, a scaled hint under the
 * URL field, the item's registry id and the fields. Both methods compute the same startY, so the
 * labels line up with the fields. Pressing save runs applyAndSend, and the screen closes only when
 * that call actually sent a packet.
 */
package custom.disc;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public class CustomMusicDiscConfigScreen extends class_437 {
    /**
     * Layout sizes in pixels. Row i's label sits at startY + i * ROW_GAP, and its field sits
     * LABEL_TO_FIELD_GAP plus one font line below that.
     */
    private static final int FIELD_WIDTH = 176;
    private static final int FIELD_HEIGHT = 18;
    private static final int ROW_GAP = 36;
    private static final int LABEL_TO_FIELD_GAP = 4;
    private static final int BUTTON_WIDTH = 90;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BOTTOM_MARGIN = 12;
    private static final int TOP_MARGIN = 14;
    private static final int SAVE_BUTTON_OFFSET_Y = 14;
    /**
     * The help text is drawn inside a scaled matrix, so method_25394 divides its target position
     * by this factor.
     */
    private static final float URL_HELP_SCALE = 0.85F;
    private static final class_2561 URL_HELP_TEXT = class_2561.method_43470("Upload your audio file to https://catbox.moe/ to get a direct URL.");

    private final class_1799 stack;
    /**
     * Written first into the update packet, ahead of the three strings.
     */
    private final class_1268 hand;
    private final class_2960 discItemId;

    private class_342 songField;
    private class_342 artistField;
    private class_342 urlField;

    public CustomMusicDiscConfigScreen(class_1799 stack, class_1268 hand) {
        super(class_2561.method_43471("screen.custom-music-disc.configure_disc"));
        this.stack = stack;
        this.hand = hand;
        // Looked up once from the item registry and drawn as a grey footer line.
        this.discItemId = class_7923.field_41178.method_10221(stack.method_7909());
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        // The block is treated as 174px tall and centred vertically, but never starts above
        // TOP_MARGIN. For example, a height of 240 gives (240-174)/2 = 33, while a height of 180
        // gives 3, which is clamped to 14.
        int layoutHeight = 174;
        int startY = Math.max(TOP_MARGIN, (this.field_22790 - layoutHeight) / 2);

        DiscOverrideManager.OverrideData existingData = DiscOverrideManager.getPrefillData(this.stack);

        // each field sits below its label, which is one font line (9px) tall
        int songFieldY = startY + LABEL_TO_FIELD_GAP + this.field_22793.field_2000;
        int artistFieldY = startY + ROW_GAP + LABEL_TO_FIELD_GAP + this.field_22793.field_2000;
        int urlFieldY = startY + ROW_GAP * 2 + LABEL_TO_FIELD_GAP + this.field_22793.field_2000;
        // Sits 14px below where a fourth row would start, so startY + 122.
        int saveButtonY = startY + ROW_GAP * 3 + SAVE_BUTTON_OFFSET_Y;

        int maxSaveButtonY = this.field_22790 - BUTTON_HEIGHT - BOTTOM_MARGIN;
        // Keeps the button's bottom edge 12px above the screen edge. With a height of 180, startY
        // is 14 and the button would go at 136; the limit is 148, so 136 stays.
        saveButtonY = Math.min(saveButtonY, maxSaveButtonY);

        this.songField = new class_342(this.field_22793, centerX - FIELD_WIDTH / 2, songFieldY, FIELD_WIDTH, FIELD_HEIGHT, class_2561.method_43473());
        // Typing is capped at the same length the packet writer allows for each string.
        this.songField.method_1880(DiscOverrideManager.MAX_TEXT_LENGTH);
        this.songField.method_1852(existingData.songName());
        this.method_25429(this.songField);

        this.artistField = new class_342(this.field_22793, centerX - FIELD_WIDTH / 2, artistFieldY, FIELD_WIDTH, FIELD_HEIGHT, class_2561.method_43473());
        this.artistField.method_1880(DiscOverrideManager.MAX_TEXT_LENGTH);
        this.artistField.method_1852(existingData.artist());
        this.method_25429(this.artistField);

        this.urlField = new class_342(this.field_22793, centerX - FIELD_WIDTH / 2, urlFieldY, FIELD_WIDTH, FIELD_HEIGHT, class_2561.method_43473());
        this.urlField.method_1880(DiscOverrideManager.MAX_TEXT_LENGTH);
        this.urlField.method_1852(existingData.audioUrl());
        this.method_25429(this.urlField);

        // The song field gets keyboard focus first.
        this.method_48265(this.songField);

        // A failed save leaves the screen open, so the typed values are kept.
        class_4185 saveButton = class_4185.method_46430(class_2561.method_43471("screen.custom-music-disc.save"), button -> {
                if (applyAndSend()) {
                    this.method_25419();
                }
            })
            .method_46434(centerX - (BUTTON_WIDTH / 2), saveButtonY, BUTTON_WIDTH, BUTTON_HEIGHT)
            .method_46431();
        this.method_37063(saveButton);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);

        int centerX = this.field_22789 / 2;
        int layoutHeight = 174;
        // Must match the startY formula in method_25426, or the labels drift away from the fields.
        int startY = Math.max(TOP_MARGIN, (this.field_22790 - layoutHeight) / 2);

        context.method_27535(this.field_22793, class_2561.method_43471("screen.custom-music-disc.song_name"), centerX - FIELD_WIDTH / 2, startY, 0xFFFFFF);
        context.method_27535(this.field_22793, class_2561.method_43471("screen.custom-music-disc.artist"), centerX - FIELD_WIDTH / 2, startY + ROW_GAP, 0xFFFFFF);
        context.method_27535(this.field_22793, class_2561.method_43471("screen.custom-music-disc.audio_url"), centerX - FIELD_WIDTH / 2, startY + ROW_GAP * 2, 0xFFFFFF);

        int helpWidth = this.field_22793.method_27525(URL_HELP_TEXT);
        float scaledHelpWidth = helpWidth * URL_HELP_SCALE;
        // The help text is centred using its scaled width. A 200px string becomes 170px, so it
        // starts at centerX - 85.
        int urlHelpX = Math.round(centerX - (scaledHelpWidth / 2f));
        int urlHelpY = this.urlField.method_46427() + FIELD_HEIGHT + 5;
        context.method_51448().method_22903();
        context.method_51448().method_22905(URL_HELP_SCALE, URL_HELP_SCALE, 1.0F);
        // Coordinates are divided by the scale because the matrix multiplies them back. This puts
        // the text's top-left at (urlHelpX, urlHelpY) on screen.
        context.method_51439(this.field_22793, URL_HELP_TEXT, Math.round(urlHelpX / URL_HELP_SCALE), Math.round(urlHelpY / URL_HELP_SCALE), 0x9A9A9A, false);
        // Pops the scale so later drawing is unaffected.
        context.method_51448().method_22909();

        // Drawn 10px above the bottom edge.
        context.method_27535(this.field_22793, class_2561.method_43470(this.discItemId.toString()), centerX - FIELD_WIDTH / 2, this.field_22790 - 10 - this.field_22793.field_2000, 0xAAAAAA);

        // The three fields are drawn explicitly here; the super call that follows draws the save
        // button.
        this.songField.method_25394(context, mouseX, mouseY, delta);
        this.artistField.method_25394(context, mouseX, mouseY, delta);
        this.urlField.method_25394(context, mouseX, mouseY, delta);

        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Returns true only when the update packet was sent. A URL that is blank after sanitize is
     * sent as an empty string. Any other URL must pass normalizeAudioUrl; on failure the exception
     * message is shown in red chat and nothing is sent. Song and artist are sent exactly as typed.
     */
    private boolean applyAndSend() {
        String songName = this.songField.method_1882();
        String artist = this.artistField.method_1882();
        String rawAudioUrl = this.urlField.method_1882();
        String audioUrl;
        if (DiscOverrideData.sanitize(rawAudioUrl).isBlank()) {
            audioUrl = "";
        } else {
            try {
                audioUrl = DiscOverrideData.normalizeAudioUrl(rawAudioUrl);
            } catch (IllegalArgumentException exception) {
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(class_2561.method_43470("[Custom Music Disc] Recording failed: " + exception.getMessage()).method_27692(class_124.field_1061), false);
                }
                return false;
            }
        }

        // This is false when the server has no receiver for this channel. The player then gets a
        // chat message instead.
        if (ClientPlayNetworking.canSend(CustomMusicDisc.UPDATE_DISC_C2S_PACKET_ID)) {
            class_2540 buf = PacketByteBufs.create();
            // The server has to read these values in the same order: hand, song, artist, URL.
            buf.method_10817(this.hand);
            buf.method_10788(songName, DiscOverrideManager.MAX_TEXT_LENGTH);
            buf.method_10788(artist, DiscOverrideManager.MAX_TEXT_LENGTH);
            buf.method_10788(audioUrl, DiscOverrideManager.MAX_TEXT_LENGTH);
            ClientPlayNetworking.send(CustomMusicDisc.UPDATE_DISC_C2S_PACKET_ID, buf);
            return true;
        }

        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            this.field_22787.field_1724.method_7353(class_2561.method_43470("[Custom Music Disc] Recording failed: server mod is required.").method_27692(class_124.field_1061), false);
        }
        return false;
    }
}
