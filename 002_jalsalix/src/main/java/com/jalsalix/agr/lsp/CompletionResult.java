package com.jalsalix.agr.lsp;

import java.util.List;

import org.eclipse.lsp4j.CompletionItem;

/**
 * A typed completion response: the Lsp4j completion items plus the server's incomplete flag.
 */
public final class CompletionResult {

   /** A completion response with no items. */
   public static final CompletionResult EMPTY = new CompletionResult(List.of(), false);

   private final List<CompletionItem> items;
   private final boolean incomplete;

   /**
    * Create a completion result.
    * 
    * @param items      Completion response items.
    * @param incomplete Whether these results are incomplete.
    */
   public CompletionResult(List<CompletionItem> items, boolean incomplete) {
      // The list is stored as given; EMPTY holds an immutable list.
      this.items = items;
      this.incomplete = incomplete;
   }

   /**
    * @return Typed completion items.
    */
   public List<CompletionItem> getItems() {
      return items;
   }

   /**
    * @return True when more completion items may be returned.
    */
   public boolean isIncomplete() {
      return incomplete;
   }
}
