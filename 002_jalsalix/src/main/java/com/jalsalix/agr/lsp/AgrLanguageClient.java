package com.jalsalix.agr.lsp;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * The client side of the embedded language server: hands diagnostics to the {@link LspClient};
 * messages, telemetry and logs from the server are not shown.
 */
final class AgrLanguageClient implements LanguageClient {

   private final LspClient owner;

   AgrLanguageClient(LspClient owner) {
      this.owner = owner;
   }

   @Override
   public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
      // Every diagnostics notice is passed on unchanged; the owner decides what to show.
      owner.onDiagnostics(diagnostics);
   }

   @Override
   public void telemetryEvent(Object object) {
   }

   @Override
   public void showMessage(MessageParams messageParams) {
   }

   @Override
   public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
      // The request is answered at once with no action chosen, so the server never waits on a user
      // here.
      return CompletableFuture.completedFuture(null);
   }

   @Override
   public void logMessage(MessageParams message) {
   }
}
