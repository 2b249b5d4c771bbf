package com.calnolio.summa.database.model.dashboard;

import java.util.Collections;
import java.util.Map;

import ln.base_data.text.Identifier;
import ln.base_data.text.Name;
import ln.imdb.ModuleMetaInformation;
import ln.imdb.SchemaMetaInformation;

/**
 * This object contains meta information about the schemas and modules.
 */
class ModuleDescriptor
{
   private final Map< Identifier, SchemaMetaInformation > schemaMetaInformationMap;
   private final Map< Name, ModuleMetaInformation >       moduleMetaInformationMap;

   /**
    * Constructor for a ModuleDescriptor as a container of multiple infos about the parent module
    * @param schemaMetaInformationMap Schema information
    * @param moduleMetaInformationMap Module information
    */
   ModuleDescriptor( Map< Identifier, SchemaMetaInformation > schemaMetaInformationMap,
                     Map< Name, ModuleMetaInformation > moduleMetaInformationMap )
   {
      // The maps are kept as given, not copied, so later changes by the caller show through both
      // getters.
      this.schemaMetaInformationMap = schemaMetaInformationMap;
      this.moduleMetaInformationMap = moduleMetaInformationMap;
   }

   /**
    * Returns an unmodifiable view of the schema meta information.
    */
   Map< Identifier, SchemaMetaInformation > getSchemaMetaInformationMap()
   {
      // The view is read-only for callers, but it still reflects any change made to the underlying
      // map.
      return Collections.unmodifiableMap( schemaMetaInformationMap );
   }

   /**
    * Returns an unmodifiable view of the module meta information.
    */
   public Map< Name, ModuleMetaInformation > getModuleMetaInformationMap()
   {
      return Collections.unmodifiableMap( moduleMetaInformationMap );
   }


}
