/*
 * Finds the view to assign for an account key when keys differ only in case or punctuation. Views
 * are grouped under a loose key that keeps lowercase letters and digits. A lookup returns the only
 * view of its group directly. For larger groups it tries exact, then case-insensitive, then loose
 * matching, and gives null on ambiguity.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

class AssignmentViewIndex {
    /**
     * The outer key is the NEARBY form; the inner map keeps raw keys, so adding the same raw key
     * again replaces the earlier view.
     */
    private Map<String, Map<String, IdentifiableView>> viewsByNormalizedKey;

    /**
     * The order matters: findUniqueMatch stops at the first mode that yields any match.
     */
    private AssignmentViewIndex.MatchMode[] matchModes = {AssignmentViewIndex.MatchMode.SENSITIVE, AssignmentViewIndex.MatchMode.INSENSITIVE, AssignmentViewIndex.MatchMode.NEARBY};

    AssignmentViewIndex() {
        this.viewsByNormalizedKey = new HashMap<String, Map<String, IdentifiableView>>();
    }

    public void addAssignableView(String key, IdentifiableView value) {
        // "Bank-Konto 1" is stored under "bankkonto1".
        String normalizedKey = AssignmentViewIndex.MatchMode.NEARBY.normalize(key);
        Map<String, IdentifiableView> map = this.viewsByNormalizedKey.get(normalizedKey);
        if (map == null) {
            map = new HashMap<String, IdentifiableView>();
            this.viewsByNormalizedKey.put(normalizedKey, map);
        }
        map.put(key, value);
    }

    public IdentifiableView assignView(String accountKey) {
        if (accountKey == null)
            return null;
        String normalizedKey = AssignmentViewIndex.MatchMode.NEARBY.normalize(accountKey);
        Map<String, IdentifiableView> map = this.viewsByNormalizedKey.get(normalizedKey);
        if (map == null || map.isEmpty())
            return null;
        // A lone candidate is returned without further checks, since it already matches in NEARBY
        // form.
        if (map.size() == 1)
            return map.values().iterator().next();
        if (map.size() > 1)
            return findUniqueMatch(accountKey, map);
        return null;
    }

    // Tries the match modes from strictest to loosest; ambiguity at any level yields null.
    private IdentifiableView findUniqueMatch(String key, Map<String, IdentifiableView> candidates) {
        for (AssignmentViewIndex.MatchMode mode : this.matchModes) {
            // Example: candidates "Bank 1" and "bank 1" with key "BANK 1" give no SENSITIVE match
            // and two INSENSITIVE matches, so null; the key "Bank 1" matches once in SENSITIVE
            // mode and returns that view.
            ArrayList<IdentifiableView> arrayList = candidates.entrySet().stream().filter(e -> mode.matches(key, e.getKey())).map(Map.Entry::getValue).collect(Collectors.toCollection(ArrayList::new));
            if (arrayList.size() == 1)
                return arrayList.get(0);
            if (arrayList.size() > 1)
                return null;
        }
        return null;
    }

    private static enum MatchMode {
        SENSITIVE {
            @Override
            String normalize(String key) {
                return key;
            }
        },
        INSENSITIVE {
            @Override
            String normalize(String key) {
                return key.toLowerCase();
            }
        },
        NEARBY {
            @Override
            String normalize(String key) {
                // Keeps letters of any script and ASCII digits; spaces, punctuation and
                // underscores are dropped before lowercasing.
                return key.replaceAll("[^\\p{L}0-9]", "").toLowerCase();
            }
        };

        boolean matches(String keyFromAccount, String keyFromView) {
            return normalize(keyFromAccount).equals(normalize(keyFromView));
        }

        abstract String normalize(String key);
    }
}
