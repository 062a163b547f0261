/*
 * Runs a screen that links this client to a Monument account through a device-code flow and shows
 * the link and session state. Starting a link gets a device key and asks MonumentDeviceCodeApi for
 * a code on a worker thread. It then polls until an approval, an error string or an exception ends
 * the loop. On approval it stores the session through ClientAuthManager and validates it with an
 * eight-second timeout. Worker threads write screen fields only inside tasks passed to
 * Minecraft.m_91087_().execute, and status changes are followed by refreshButtonStates and
 * relayoutButtons so the button stack follows the text above it.
 */
package com.lorvivik.monumentmod.client.auth;

import com.lorvivik.monumentmod.client.api.MonumentDeviceCodeApi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MonumentLoginScreen extends Screen {

    private final Screen parent;

    /**
     * Drawn line by line in m_88315_; its newline-split line count also moves the buttons down in
     * computeButtonTop.
     */
    private Component status = Component.m_237119_();

    /**
     * These three are set together from one start response and cleared together; a non-null
     * userCode enables openVerifyBtn and adds two text rows to the layout.
     */
    private String userCode = null;
    private String verifyUri = null;
    private String deviceCode = null;

    private Button linkBtn;
    private Button openVerifyBtn;
    private Button unlinkBtn;
    private Button backBtn;

    /**
     * Makes m_7856_ start the session validation only once while linked; lowered on unlink or a
     * username mismatch so the next m_7856_ call validates again.
     */
    private boolean sessionCheckStarted = false;

    /**
     * Read by the poll worker before each request; raised by m_7861_, by unlink, and whenever a
     * poll result ends the loop.
     */
    private volatile boolean stopPolling = false;

    /**
     * Busy flags: while either is true, the link and unlink buttons are disabled and m_88315_
     * picks its first status colour and may draw an animated line.
     */
    private volatile boolean polling = false;
    private volatile boolean checking = false;

    public MonumentLoginScreen(Screen parent) {
        super(Component.m_237113_("Monument"));
        this.parent = parent;
    }

    private boolean isLinked() {
        return ClientAuthManager.get().hasLinkedDevice();
    }

    private boolean isAuthed() {
        return ClientAuthManager.get().hasSession();
    }

    /**
     * Sets f_93623_ on each button: link only when unlinked and idle, open-verify only when a code
     * exists and no device is linked, unlink only when linked and idle, back always. The null
     * checks allow calls before the buttons are built.
     */
    private void refreshButtonStates() {
        boolean linked = isLinked();

        if (linkBtn != null) {
            linkBtn.f_93623_ = !linked && !polling && !checking;
        }
        if (openVerifyBtn != null) {
            openVerifyBtn.f_93623_ = (userCode != null) && !linked;
        }
        if (unlinkBtn != null) {
            unlinkBtn.f_93623_ = linked && !polling && !checking;
        }
        if (backBtn != null) {
            backBtn.f_93623_ = true;
        }
    }

    /**
     * Builds the four buttons at a top computed from the current text, then branches on link
     * state. The first call while linked starts an async session check. Later calls only restate
     * the status unless a check is still running, and the unlinked case shows the link prompt.
     */
    @Override
    protected void m_7856_() {
        stopPolling = false;

        // A leftover code from an earlier attempt is dropped once linked, so it takes no layout
        // space and cannot enable open-verify.
        if (isLinked()) {
            userCode = null;
            verifyUri = null;
            deviceCode = null;
        }

        int cx = this.f_96543_ / 2;
        int buttonW = Math.min(260, this.f_96543_ - 40);
        int buttonH = 20;
        int gap = 4;

        // The top is computed before the status below is set, so each branch calls relayoutButtons
        // afterwards to match the new text.
        int top = computeButtonTop(buttonH, gap);

        this.linkBtn = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Link this device"), b -> startLink())
                        .m_252987_(cx - buttonW / 2, top, buttonW, buttonH)
                        .m_253136_()
        );

        this.openVerifyBtn = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Open verification page"), b -> openPortal())
                        .m_252987_(cx - buttonW / 2, top + (buttonH + gap), buttonW, buttonH)
                        .m_253136_()
        );

        this.unlinkBtn = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Unlink this device"), b -> {
                    // Busy flags are cleared before the session is cleared; stopPolling is raised
                    // here and lowered again at the end of the handler, so it is false for a later
                    // startLink.
                    stopPolling = true;
                    polling = false;
                    checking = false;

                    ClientAuthManager.get().clearSession();

                    sessionCheckStarted = false;
                    status = Component.m_237113_("Device unlinked.");
                    userCode = null;
                    verifyUri = null;
                    deviceCode = null;
                    stopPolling = false;

                    refreshButtonStates();
                    relayoutButtons();
                }).m_252987_(cx - buttonW / 2, top + (2 * (buttonH + gap)), buttonW, buttonH).m_253136_()
        );

        this.backBtn = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Back"), b -> {
                    this.f_96541_.m_91152_(parent);
                }).m_252987_(cx - buttonW / 2, top + (3 * (buttonH + gap)), buttonW, buttonH).m_253136_()
        );

        if (isLinked()) {
            if (!sessionCheckStarted) {
                sessionCheckStarted = true;

                status = Component.m_237113_("Linked. Checking session…");
                checking = true;

                refreshButtonStates();
                relayoutButtons();

                // Runs validation off the client thread; an eight-second timeout or any exception
                // becomes false, so the client-thread task always receives a boolean.
                CompletableFuture.supplyAsync(() -> ClientAuthManager.get().validateSessionBlocking())
                        .orTimeout(8, TimeUnit.SECONDS)
                        .exceptionally(ex -> false)
                        .thenAccept(ok ->
                                Minecraft.m_91087_().execute(() -> {
                                    checking = false;

                                    if (ok) {
                                        var auth = ClientAuthManager.get();

                                        // A valid session is still rejected when the usernames
                                        // differ; both names are captured before clearSession and
                                        // the message is built from the captured values.
                                        if (!auth.minecraftUsernameMatchesMonument()) {
                                            String mcName = auth.getMinecraftUsername();
                                            String monName = auth.getMonumentUsername();

                                            auth.clearSession();

                                            sessionCheckStarted = false;
                                            status = Component.m_237113_(
                                                    "Monument login refused: Minecraft username '" +
                                                            mcName + "' does not match Monument username '" + monName + "'. Logged out."
                                            );
                                        } else {
                                            status = Component.m_237113_("Authenticated.");
                                        }

                                    } else {
                                        status = Component.m_237113_("Linked, but session is invalid. Re-link or try again.");
                                    }

                                    refreshButtonStates();
                                    relayoutButtons();
                                })
                        );
            } else if (!checking) {
                // A running check keeps its busy state and status until its result arrives.
                status = isAuthed() ? Component.m_237113_("Authenticated.") : Component.m_237113_("Linked.");
                refreshButtonStates();
                relayoutButtons();
            }
        } else {
            status = Component.m_237113_("Not linked. Click \"Link this device\" to connect.");
            checking = false;
            refreshButtonStates();
            relayoutButtons();
        }

        refreshButtonStates();
    }

    /**
     * Repeats the vertical offsets m_88315_ uses: 24 plus 22 for the title, then status lines,
     * code rows, URI and busy row, plus 14 of padding. maxTop keeps the four-button block plus a
     * 12 margin inside the screen, and the outer max lets 60 win even when maxTop is smaller. If
     * f_92710_ were 9 and f_96544_ 240, one status line with code, URI and polling gives
     * 46+15+28+15+15+14 = 133, maxTop is 240-92-12 = 136, so the top is 133.
     */
    private int computeButtonTop(int buttonH, int gap) {
        int y = 24 + 22;

        if (!status.getString().isEmpty()) {
            // Splits the same way as m_88315_, so the two-line mismatch message from pollLoop
            // reserves two rows.
            int lines = status.getString().split("\n").length;
            y += lines * f_96547_.f_92710_ + 6;
        }

        if (userCode != null) {
            y += f_96547_.f_92710_ + 4; // label
            y += f_96547_.f_92710_ + 6; // code
        }

        if (verifyUri != null) {
            y += f_96547_.f_92710_ + 6;
        }

        // Reserves this row whenever polling or checking, even when m_88315_ skips the animated
        // text because a session already exists.
        if (polling || checking) {
            y += f_96547_.f_92710_ + 6;
        }

        y += 14;

        int buttonsBlockH = (4 * buttonH) + (3 * gap);
        int maxTop = this.f_96544_ - buttonsBlockH - 12;

        return Math.max(60, Math.min(y, maxTop));
    }

    /**
     * Moves the existing buttons without resizing them, using the same width, height and gap as
     * m_7856_ so their spacing stays the same.
     */
    private void relayoutButtons() {
        int cx = this.f_96543_ / 2;
        int buttonW = Math.min(260, this.f_96543_ - 40);
        int buttonH = 20;
        int gap = 4;

        int top = computeButtonTop(buttonH, gap);

        if (linkBtn != null) linkBtn.m_264152_(cx - buttonW / 2, top);
        if (openVerifyBtn != null) openVerifyBtn.m_264152_(cx - buttonW / 2, top + (buttonH + gap));
        if (unlinkBtn != null) unlinkBtn.m_264152_(cx - buttonW / 2, top + (2 * (buttonH + gap)));
        if (backBtn != null) backBtn.m_264152_(cx - buttonW / 2, top + (3 * (buttonH + gap)));
    }

    /**
     * Refuses to start while linked, otherwise clears any previous code and flags before asking
     * for a new one.
     */
    private void startLink() {
        if (isLinked()) {
            status = Component.m_237113_("Already linked. Unlink first to relink.");
            refreshButtonStates();
            relayoutButtons();
            return;
        }

        status = Component.m_237113_("Creating device code…");
        deviceCode = null;
        verifyUri = null;
        userCode = null;

        polling = false;
        // A previous link attempt that ended raised the flag; lowered so the new code is polled.
        stopPolling = false;

        refreshButtonStates();
        relayoutButtons();

        // Key loading and the start request run on a worker; success or failure is applied on the
        // client thread.
        CompletableFuture.runAsync(() -> {
            try {
                KeyPair kp = DeviceKeyStore.getOrCreate();
                String pubB64Url = DeviceKeyStore.rawPublicKeyB64Url(kp);

                MonumentDeviceCodeApi.StartResp r = MonumentDeviceCodeApi.start(pubB64Url, "Minecraft");

                // The code fields are set before pollLoop is called because pollLoop returns at
                // once when deviceCode is null.
                Minecraft.m_91087_().execute(() -> {
                    deviceCode = r.deviceCode();
                    userCode = r.userCode();
                    verifyUri = r.verificationUri();
                    status = Component.m_237113_("Waiting for approval… Enter the code on the website.");

                    polling = true;

                    refreshButtonStates();
                    relayoutButtons();

                    pollLoop(r.interval());
                });
            } catch (Exception ex) {
                // Any exception from the key store or the start request gives this one message,
                // and polling stays false.
                Minecraft.m_91087_().execute(() -> {
                    status = Component.m_237113_("Failed to start device link.");
                    polling = false;

                    refreshButtonStates();
                    relayoutButtons();
                });
            }
        });
    }

    /**
     * Each pass polls once. An approval object stores the session and starts validation.
     * "authorization_pending" sleeps and repeats, and every other string ends the loop with
     * stopPolling raised. A result that is neither an approval nor a string also sleeps and
     * repeats.
     */
    private void pollLoop(int intervalSec) {
        if (deviceCode == null) return;

        CompletableFuture.runAsync(() -> {
            try {
                while (!stopPolling) {
                    Object res = MonumentDeviceCodeApi.poll(deviceCode);

                    if (res instanceof MonumentDeviceCodeApi.PollApproved approved) {
                        var auth = ClientAuthManager.get();
                        // The session is stored on the worker before validation, so
                        // validateSessionBlocking sees the new tokens.
                        auth.setSession(approved.deviceId(), approved.accessToken(), approved.expiresIn(), approved.refreshToken());

                        CompletableFuture
                                .supplyAsync(auth::validateSessionBlocking)
                                .orTimeout(8, TimeUnit.SECONDS)
                                .exceptionally(ex -> false)
                                .thenAccept(ok -> Minecraft.m_91087_().execute(() -> {
                                    if (ok) {
                                        if (!auth.minecraftUsernameMatchesMonument()) {
                                            String mcName = auth.getMinecraftUsername();
                                            String monName = auth.getMonumentUsername();

                                            auth.clearSession();

                                            sessionCheckStarted = false;
                                            status = Component.m_237113_(
                                                    "Monument login refused:\nMinecraft username '" +
                                                            mcName + "' does not match Monument username '" + monName + "'. Logged out."
                                            );
                                        } else {
                                            status = Component.m_237113_("Authenticated.");
                                        }
                                    } else {
                                        status = Component.m_237113_("Approved, but session validation failed.");
                                    }

                                    polling = false;
                                    checking = false;
                                    stopPolling = true;

                                    sessionCheckStarted = true;

                                    refreshButtonStates();
                                    relayoutButtons();
                                }));

                        // Leaving the loop here does not clear polling; the flags are cleared only
                        // when the nested validation completes, so the busy state lasts through
                        // the check.
                        return;
                    }

                    if (res instanceof String s) {
                        if ("authorization_pending".equals(s)) {
                            Minecraft.m_91087_().execute(() -> {
                                status = Component.m_237113_("Waiting for approval…");
                                refreshButtonStates();
                                relayoutButtons();
                            });
                        } else if ("device_key_unavailable".equals(s)) {
                            Minecraft.m_91087_().execute(() -> {
                                status = Component.m_237113_("Link failed: device key unavailable.");
                                polling = false;
                                checking = false;
                                stopPolling = true;

                                refreshButtonStates();
                                relayoutButtons();
                            });
                            return;
                        } else if ("already_consumed".equals(s)) {
                            Minecraft.m_91087_().execute(() -> {
                                // The wording depends on whether a linked device exists when this
                                // task runs on the client thread.
                                status = isLinked()
                                        ? Component.m_237113_("Linked successfully.")
                                        : Component.m_237113_("Code already used. Try again.");

                                polling = false;
                                checking = false;
                                stopPolling = true;

                                refreshButtonStates();
                                relayoutButtons();
                            });
                            return;
                        } else {
                            Minecraft.m_91087_().execute(() -> {
                                status = Component.m_237113_("Link failed: " + s);
                                polling = false;
                                checking = false;
                                stopPolling = true;

                                refreshButtonStates();
                                relayoutButtons();
                            });
                            return;
                        }
                    }

                    // Waits at least two seconds: an interval of 0 or 1 gives 2000 ms, and 5 gives
                    // 5000 ms.
                    Thread.sleep(Math.max(2, intervalSec) * 1000L);
                }
            } catch (Exception ex) {
                // Any exception from a poll, or an interrupted sleep, ends the loop with this
                // status.
                Minecraft.m_91087_().execute(() -> {
                    status = Component.m_237113_("Polling failed.");
                    polling = false;
                    checking = false;
                    stopPolling = true;

                    refreshButtonStates();
                    relayoutButtons();
                });
            }
        });
    }

    /**
     * Raising stopPolling makes a running loop exit at its next check; a request or sleep already
     * in progress finishes first.
     */
    @Override
    public void m_7861_() {
        stopPolling = true;
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the title, status, code, URI and busy line at the same offsets computeButtonTop
        // adds up, then calls the superclass method.
        this.m_280273_(g);

        int cx = this.f_96543_ / 2;
        int y = 24;

        g.m_280137_(this.f_96547_, "Monument", cx, y, 0xFFFFFF);
        y += 22;

        if (!status.getString().isEmpty()) {
            int color;

            // The colour is chosen in this order: busy first, then authenticated, then linked,
            // otherwise the last one.
            if (checking || polling) color = 0xFFCC33;
            else if (isAuthed()) color = 0x55FF55;
            else if (isLinked()) color = 0xAAAAAA;
            else color = 0xFF5555;

            String[] lines = status.getString().split("\n");
            for (String line : lines) {
                g.m_280137_(this.f_96547_, line, cx, y, color);
                y += f_96547_.f_92710_;
            }

            y += 6;
        }

        if (userCode != null) {
            g.m_280137_(this.f_96547_, isLinked() ? "Device code (already linked):" : "Enter this code in the portal:", cx, y, 0xAAAAAA);
            y += f_96547_.f_92710_ + 4;

            g.m_280137_(this.f_96547_, userCode, cx, y, 0xFFFFFF);
            y += f_96547_.f_92710_ + 6;
        }

        if (verifyUri != null) {
            g.m_280137_(this.f_96547_, verifyUri, cx, y, 0x777777);
            y += f_96547_.f_92710_ + 6;
        }

        // Once a session exists the animated line is hidden, though its row stays reserved in
        // computeButtonTop.
        if ((checking || polling) && !isAuthed()) {
            // Gives 0 to 3 dots: a value of 1750 from Util.m_137550_ gives 1750/350 = 5, and 5 % 4
            // = 1 dot.
            int dots = (int) ((Util.m_137550_() / 350L) % 4);
            String s = (checking ? "Checking" : "Waiting") + ".".repeat(dots);

            g.m_280137_(this.f_96547_, s, cx, y, 0xAAAAAA);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Does nothing without a code or when a device is linked, which matches the rule
     * refreshButtonStates uses for openVerifyBtn.
     */
    private void openPortal() {
        if (userCode == null) return;
        if (isLinked()) return;

        // The code is URL-encoded as UTF-8 so characters such as spaces or '&' cannot break the
        // query string.
        String url = "https://portal.example/login.html?device=1&code=" +
                URLEncoder.encode(userCode, StandardCharsets.UTF_8);

        Util.m_137581_().m_137646_(url);
    }
}
