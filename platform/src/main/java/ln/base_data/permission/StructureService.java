package ln.base_data.permission;

public interface StructureService {
}
