package com.jalsalix.agr.lsp;

import java.util.concurrent.CompletableFuture;

/** Abstraction over the language-server completion call. */
@FunctionalInterface
public interface CompletionSource {

   /**
    * Request typed completions.
    * 
    * @param text      Current text for stale completion recovery.
    * @param line      Zero-based line.
    * @param character Zero-based character.
    * @return Completion result future.
    */
   CompletableFuture<CompletionResult> complete(String text, int line, int character);
}
