/*
 * Client entry point that wires four server packets and three game events to DiscOverrideManager
 * and ClientDiscPlaybackManager. Packet handlers read their fields on the network thread and run
 * the work on the client thread with execute. The play handler starts playback and shows the
 * override's now-playing text when one exists. A tooltip hook swaps in the song line built from
 * two string keys on the stack, and block and item use hooks open the configuration screen for
 * editable discs.
 */
package custom.disc;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1813;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class CustomMusicDiscClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// Initializes the override manager before any receiver or event can call into it.
		DiscOverrideManager.initialize();

		ClientPlayNetworking.registerGlobalReceiver(CustomMusicDisc.APPLY_OVERRIDE_S2C_PACKET_ID, (client, handler, buf, responseSender) -> {
			String overrideId = buf.method_10800(DiscOverrideManager.MAX_TEXT_LENGTH);
			String songName = buf.method_10800(DiscOverrideManager.MAX_TEXT_LENGTH);
			String artist = buf.method_10800(DiscOverrideManager.MAX_TEXT_LENGTH);
			String audioUrl = buf.method_10800(DiscOverrideManager.MAX_TEXT_LENGTH);
			client.execute(() -> DiscOverrideManager.applyOverrideFromServer(overrideId, songName, artist, audioUrl));
		});
		// Reads the override id, audio key, three ints (total size, chunk index, chunk count) and
		// the byte array, in the order the sender writes them.
		ClientPlayNetworking.registerGlobalReceiver(CustomMusicDisc.AUDIO_CHUNK_S2C_PACKET_ID, (client, handler, buf, responseSender) -> {
			String overrideId = buf.method_10800(DiscOverrideManager.MAX_TEXT_LENGTH);
			String audioKey = buf.method_10800(DiscOverrideManager.MAX_TEXT_LENGTH);
			int totalSize = buf.readInt();
			int chunkIndex = buf.readInt();
			int chunkCount = buf.readInt();
			byte[] chunk = buf.method_10795();
			client.execute(() -> DiscOverrideManager.handleAudioChunkFromServer(overrideId, audioKey, totalSize, chunkIndex, chunkCount, chunk));
		});
		// playAt runs before the text lookup; a null now-playing text or a null field_1705 shows
		// nothing.
		ClientPlayNetworking.registerGlobalReceiver(CustomMusicDisc.PLAY_OVERRIDE_S2C_PACKET_ID, (client, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			String overrideId = buf.method_10800(DiscOverrideManager.MAX_TEXT_LENGTH);
			client.execute(() -> {
				ClientDiscPlaybackManager.playAt(pos, overrideId);
				if (client.field_1705 != null) {
					class_2561 nowPlaying = DiscOverrideManager.getNowPlayingText(overrideId);
					if (nowPlaying != null) {
						client.field_1705.method_1732(nowPlaying);
					}
				}
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(CustomMusicDisc.STOP_OVERRIDE_S2C_PACKET_ID, (client, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			client.execute(() -> ClientDiscPlaybackManager.stopAt(pos));
		});

		// Replace the vanilla disc description line with the custom song name.
		ItemTooltipCallback.EVENT.register((stack, context, lines) -> {
			class_1792 item = stack.method_7909();
			// Only class_1813 items whose method_7985 is true are handled; binding discItem lets
			// its method_8011 text be read below.
			if (!(item instanceof class_1813 discItem) || !stack.method_7985()) {
				return;
			}

			String songName = stack.method_7969().method_10558("CustomMusicDiscSongName");
			String artist = stack.method_7969().method_10558("CustomMusicDiscArtist");

			String customLine = DiscOverrideData.buildDisplayName(songName, artist);
			if (customLine.isBlank()) {
				return;
			}

			// Matched by plain text, so the first line equal to the item's method_8011 text is
			// replaced and keeps that line's style.
			String vanillaLine = discItem.method_8011().getString();
			for (int i = 0; i < lines.size(); i++) {
				if (lines.get(i).getString().equals(vanillaLine)) {
					lines.set(i, class_2561.method_43470(customLine).method_10862(lines.get(i).method_10866()));
					return;
				}
			}

			// No line matched, so the custom line is appended with the style of the item's
			// method_8011 text.
			lines.add(class_2561.method_43470(customLine).method_10862(discItem.method_8011().method_10866()));
		});

		// Returns field_5811 for stacks that are not editable discs and for targets of
		// class_2246.field_10223; otherwise it returns field_5812, opening the screen only when
		// world.field_9236 is true.
		UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
			class_1799 stack = player.method_5998(hand);
			if (!DiscOverrideManager.isEditableDisc(stack)) {
				return class_1269.field_5811;
			}

			if (world.method_8320(hitResult.method_17777()).method_27852(class_2246.field_10223)) {
				return class_1269.field_5811;
			}

			if (world.field_9236) {
				openDiscConfigScreen(stack, hand);
			}

			return class_1269.field_5812;
		});

		// Same screen for using the item without a block target; method_29237 receives the world's
		// method_8608 result.
		UseItemCallback.EVENT.register((player, world, hand) -> {
			class_1799 stack = player.method_5998(hand);
			if (!DiscOverrideManager.isEditableDisc(stack)) {
				return class_1271.method_22430(stack);
			}

			if (world.field_9236) {
				openDiscConfigScreen(stack, hand);
			}

			return class_1271.method_29237(stack, world.method_8608());
		});
	}

	/**
	 * Repeats the editability check because this method is public; the screen receives the stack's
	 * method_7972 result rather than the stack itself.
	 */
	public static void openDiscConfigScreen(class_1799 stack, class_1268 hand) {
		if (!DiscOverrideManager.isEditableDisc(stack)) {
			return;
		}

		class_310 client = class_310.method_1551();
		client.method_1507(new CustomMusicDiscConfigScreen(stack.method_7972(), hand));
	}
}
